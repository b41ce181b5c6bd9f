// Stand-in for the Atlassian SAL API (com.atlassian.sal.api.pluginsettings): only the members this plug-in calls.
package com.atlassian.sal.api.pluginsettings;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/** Global settings, kept in memory; every PluginSettings it gives out sees the same values. */
public class PluginSettingsFactory {

    private final ConcurrentMap<String, Object> globalSettings = new ConcurrentHashMap<String, Object>();

    public PluginSettings createGlobalSettings() {
        return new PluginSettings(globalSettings);
    }
}
