// Stand-in for the Atlassian plug-in framework's API (com.atlassian.plugin): only the members this plug-in calls. The host implements it.
package com.atlassian.plugin;

import com.atlassian.plugin.predicate.ModuleOfClassPredicate;

import java.util.Collection;
import java.util.List;

public interface PluginAccessor {

    /** The installed plug-in, or null. */
    Plugin getPlugin(String key);

    /** The plug-in when it is installed and enabled, or null. */
    Plugin getEnabledPlugin(String pluginKey);

    boolean isPluginModuleEnabled(String completeKey);

    /** The descriptors, of every installed plug-in, that the predicate matches. */
    <M> Collection<ModuleDescriptor<M>> getModuleDescriptors(ModuleOfClassPredicate<M> predicate);

    /** The enabled descriptors that are instances of the given descriptor class. */
    <D extends ModuleDescriptor<?>> List<D> getEnabledModuleDescriptorsByClass(Class<D> descriptorClass);

    /** The modules of the enabled descriptors whose module class is assignable to the given class. */
    <M> List<M> getEnabledModulesByClass(Class<M> moduleClass);
}
