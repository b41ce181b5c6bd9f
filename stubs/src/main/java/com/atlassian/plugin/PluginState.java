// Stand-in for the Atlassian plug-in framework's API (com.atlassian.plugin): only what this plug-in and the host use.
package com.atlassian.plugin;

public enum PluginState {
    ENABLED
}
