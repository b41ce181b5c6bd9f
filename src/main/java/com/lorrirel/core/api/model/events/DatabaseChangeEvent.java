package com.lorrirel.core.api.model.events;

/**
 * Base class for database change events. Listeners use them to clear the relevant caches.
 */
public class DatabaseChangeEvent {
    private final String context;
    public DatabaseChangeEvent(String context) {
        this.context = context;
    }
    public String getContext() {
        return context;
    }
}
