// Stand-in for the Atlassian plug-in framework's API (com.atlassian.plugin): only the members this plug-in and the host call.
package com.atlassian.plugin;

/** A module of a plug-in, as declared in its atlassian-plugin.xml. */
public interface ModuleDescriptor<T> {

    /** The plug-in key and the module key, joined by ":". */
    String getCompleteKey();

    String getPluginKey();

    /** The class of the module, or null for a module without one. */
    Class<T> getModuleClass();

    T getModule();
}
