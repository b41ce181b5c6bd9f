// Stand-in for the Atlassian SAL API (com.atlassian.sal.api.pluginsettings): only the members this plug-in calls.
package com.atlassian.sal.api.pluginsettings;

import java.util.concurrent.ConcurrentMap;

/** A view on stored settings. */
public class PluginSettings {

    private final ConcurrentMap<String, Object> values;

    PluginSettings(ConcurrentMap<String, Object> values) {
        this.values = values;
    }

    public Object get(String key) {
        return values.get(key);
    }

    /** Stores the value; returns the value it replaces. */
    public Object put(String key, Object value) {
        return values.put(key, value);
    }

    /** Removes the key; returns the value it had. */
    public Object remove(String key) {
        return values.remove(key);
    }
}
