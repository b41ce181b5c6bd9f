// Stand-in for the Atlassian event API (com.atlassian.event.api): only the members this plug-in calls.
package com.atlassian.event.api;

/**
 * Publishes events to the listeners registered with it. Nothing in the plug-in registers a
 * listener, so there is nobody to deliver to and publishing has no effect.
 */
public class EventPublisher {

    public void publish(Object event) {
    }
}
