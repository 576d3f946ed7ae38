/*
 * Stand-in for the RuneLite client's ExternalPluginManager, which no package registry serves. It
 * knows only the names of the installed plugins it was built with.
 */
package net.runelite.client.externalplugins;

import java.util.List;

public final class ExternalPluginManager {
    private final List<String> installed;

    public ExternalPluginManager(String... installedPluginNames) {
        this.installed = List.of(installedPluginNames);
    }

    public List<String> getInstalledExternalPlugins() {
        return installed;
    }
}
