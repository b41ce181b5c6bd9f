// Stand-in for the Atlassian plug-in framework's API (com.atlassian.plugin.descriptors): only the members this plug-in uses, and init(..) for the host.
package com.atlassian.plugin.descriptors;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.module.ModuleFactory;
import com.atlassian.plugin.util.ClassLoaderUtils;

/** Base of module descriptors. The host calls init(..) with the module element's attributes. */
public abstract class AbstractModuleDescriptor<T> implements ModuleDescriptor<T> {

    protected final ModuleFactory moduleFactory;
    protected String moduleClassName;
    private Plugin plugin;
    private String key;

    public AbstractModuleDescriptor(ModuleFactory moduleFactory) {
        this.moduleFactory = moduleFactory;
    }

    /** Sets the plug-in the module belongs to, the module's key and its class attribute (may be null). */
    public void init(Plugin plugin, String key, String moduleClassName) {
        this.plugin = plugin;
        this.key = key;
        this.moduleClassName = moduleClassName;
    }

    @Override
    public String getPluginKey() {
        return plugin.getKey();
    }

    @Override
    public String getCompleteKey() {
        return getPluginKey() + ":" + key;
    }

    @Override
    public Class<T> getModuleClass() {
        if (moduleClassName == null) {
            return null;
        }
        try {
            return ClassLoaderUtils.loadClass(moduleClassName, getClass());
        } catch (ClassNotFoundException e) {
            throw new PluginParseException("No module class " + moduleClassName, e);
        }
    }

    @Override
    public abstract T getModule();
}
