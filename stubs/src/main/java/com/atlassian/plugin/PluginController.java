// Stand-in for the Atlassian plug-in framework's API (com.atlassian.plugin): only the members this plug-in calls. The host implements it.
package com.atlassian.plugin;

public interface PluginController {

    void enablePluginModule(String completeKey);

    void disablePluginModule(String completeKey);
}
