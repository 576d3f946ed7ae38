/*
 * Stand-in for the RuneLite client's EventBus, which no package registry serves. The client's bus
 * hands each event to the plugins that subscribe to it; this one prints the event on standard
 * output, a line each.
 */
package net.runelite.client.eventbus;

public class EventBus {
    public void post(Object event) {
        System.out.println(event);
    }
}
