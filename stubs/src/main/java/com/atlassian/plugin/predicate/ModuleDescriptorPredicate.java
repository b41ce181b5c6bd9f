// Stand-in for the Atlassian plug-in framework's API (com.atlassian.plugin.predicate): only what this plug-in and the host use.
package com.atlassian.plugin.predicate;

import com.atlassian.plugin.ModuleDescriptor;

public interface ModuleDescriptorPredicate<T> {

    boolean matches(ModuleDescriptor<? extends T> moduleDescriptor);
}
