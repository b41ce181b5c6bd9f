// Stand-in for the Atlassian plug-in framework's API (com.atlassian.plugin.module): only the members this plug-in calls. The host implements it.
package com.atlassian.plugin.module;

import com.atlassian.plugin.ModuleDescriptor;

public interface ModuleFactory {

    /** A new instance of the named class, its constructor arguments given by type. */
    <T> T createModule(String className, ModuleDescriptor<T> moduleDescriptor);
}
