// Stand-in for the Atlassian plug-in framework's API (com.atlassian.plugin): only the members this plug-in and the host call.
package com.atlassian.plugin;

/** The plugin-info of atlassian-plugin.xml. */
public class PluginInformation {

    private String version;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
