// Stand-in for the Atlassian plug-in framework's API (com.atlassian.plugin.predicate): only the members this plug-in and the host call.
package com.atlassian.plugin.predicate;

import com.atlassian.plugin.ModuleDescriptor;

/** Matches the descriptors whose module class is assignable to the given class. */
public class ModuleOfClassPredicate<T> {

    private final Class<T> moduleClass;

    public ModuleOfClassPredicate(Class<T> moduleClass) {
        this.moduleClass = moduleClass;
    }

    public boolean matches(ModuleDescriptor<? extends T> moduleDescriptor) {
        Class<?> descriptorModuleClass = moduleDescriptor.getModuleClass();
        return descriptorModuleClass != null && moduleClass.isAssignableFrom(descriptorModuleClass);
    }
}
