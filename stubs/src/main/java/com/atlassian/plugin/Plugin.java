// Stand-in for the Atlassian plug-in framework's API (com.atlassian.plugin): only the members this plug-in and the host call.
package com.atlassian.plugin;

import java.util.Collection;

public interface Plugin {

    String getKey();

    Collection<ModuleDescriptor<?>> getModuleDescriptors();

    PluginInformation getPluginInformation();

    PluginState getPluginState();
}
