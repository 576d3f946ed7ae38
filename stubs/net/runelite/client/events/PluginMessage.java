/*
 * Stand-in for the RuneLite client's PluginMessage, which no package registry serves: a message
 * for the plugin named by its namespace, with a name and a map of data.
 */
package net.runelite.client.events;

import java.util.Map;

public final class PluginMessage {
    private final String namespace;
    private final String name;
    private final Map<String, Object> data;

    public PluginMessage(String namespace, String name, Map<String, Object> data) {
        this.namespace = namespace;
        this.name = name;
        this.data = data;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    public Map<String, Object> getData() {
        return data;
    }

    @Override
    public String toString() {
        return "PluginMessage(namespace=" + namespace + ", name=" + name + ", data=" + data + ")";
    }
}
