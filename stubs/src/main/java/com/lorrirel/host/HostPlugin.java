// Stand-in for the Confluence host that loads the plug-in: its plug-in system, answering from the
// plug-in's atlassian-plugin.xml (the plug-in, its module descriptors, their enabled state).
package com.lorrirel.host;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginController;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugin.PluginState;
import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;
import com.atlassian.plugin.module.ModuleFactory;
import com.atlassian.plugin.predicate.ModuleOfClassPredicate;
import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads the root element of atlassian-plugin.xml once: plugin-info gives the version and resource
 * elements are skipped. A tag named by a module-type is built by the container as that descriptor
 * class, and every other element becomes a Module. Modules added by tests are kept in a separate
 * list. A known key counts as enabled unless it is in the disabled set.
 */
public class HostPlugin implements Plugin, PluginAccessor, PluginController, ModuleFactory {
    private final Container container;
    private final String key;
    private final PluginInformation information = new PluginInformation();
    /** The plug-in's modules, then those a test adds. */
    private final List<ModuleDescriptor<?>> modules = new ArrayList<ModuleDescriptor<?>>();
    private final List<ModuleDescriptor<?>> extraModules = new ArrayList<ModuleDescriptor<?>>();
    /** Each module element, by complete key. */
    private final Map<String, Element> elements = new HashMap<String, Element>();
    private final Set<String> disabled = new HashSet<String>();

    HostPlugin(Container container, Element root) throws ClassNotFoundException, ReflectiveOperationException {
        this.container = container;
        this.key = root.getAttribute("key");
        container.add(this);
        Map<String, Class<?>> moduleTypes = new HashMap<String, Class<?>>();
        for (Element e : Host.children(root, "module-type")) moduleTypes.put(e.getAttribute("key"), Class.forName(e.getAttribute("class")));
        for (Element e : Host.children(root, null)) {
            String tag = e.getTagName();
            if (tag.equals("plugin-info")) {
                for (Element v : Host.children(e, "version")) information.setVersion(v.getTextContent().trim());
                continue;
            }
            if (tag.equals("resource")) continue;
            String className = e.hasAttribute("class") ? e.getAttribute("class") : null;
            ModuleDescriptor<?> d;
            if (moduleTypes.containsKey(tag)) {
                AbstractModuleDescriptor<?> custom = (AbstractModuleDescriptor<?>) container.create(moduleTypes.get(tag));
                custom.init(this, e.getAttribute("key"), className);
                d = custom;
            } else {
                if (tag.equals("component")) container.declare(Class.forName(className));
                d = new Module(key, e.getAttribute("key"), className, tag.equals("component"));
            }
            modules.add(d);
            elements.put(d.getCompleteKey(), e);
        }
    }

    /** For tests only: adds the module of another plug-in (e.g. "plugin.key:module-key"), enabled. */
    public void addModule(String completeKey, Object module) {
        String[] k = completeKey.split(":", 2);
        extraModules.add(new Module(k[0], k[1], module.getClass().getName(), module));
    }

    /** For tests only: removes a module that addModule added. */
    public void removeModule(String completeKey) {
        for (ModuleDescriptor<?> d : new ArrayList<ModuleDescriptor<?>>(extraModules)) if (d.getCompleteKey().equals(completeKey)) extraModules.remove(d);
    }

    /** The module elements of this tag name whose modules are enabled. */
    List<Element> enabledElements(String tag) {
        List<Element> result = new ArrayList<Element>();
        for (ModuleDescriptor<?> d : modules) {
            Element e = elements.get(d.getCompleteKey());
            if (e.getTagName().equals(tag) && isPluginModuleEnabled(d.getCompleteKey())) result.add(e);
        }
        return result;
    }

    private List<ModuleDescriptor<?>> all() {
        List<ModuleDescriptor<?>> result = new ArrayList<ModuleDescriptor<?>>(modules);
        result.addAll(extraModules);
        return result;
    }

    // Plugin

    public String getKey() { return key; }

    public Collection<ModuleDescriptor<?>> getModuleDescriptors() { return new ArrayList<ModuleDescriptor<?>>(modules); }

    public PluginInformation getPluginInformation() { return information; }

    /**
     * Fixed at ENABLED here, whereas in Atlassian's plug-in system a disabled plug-in reports
     * DISABLED.
     */
    public PluginState getPluginState() { return PluginState.ENABLED; }

    // PluginAccessor

    public Plugin getPlugin(String key) { return this.key.equals(key) ? this : null; }

    public Plugin getEnabledPlugin(String key) { return getPlugin(key); }

    public synchronized boolean isPluginModuleEnabled(String completeKey) {
        if (disabled.contains(completeKey)) return false;
        for (ModuleDescriptor<?> d : all()) if (d.getCompleteKey().equals(completeKey)) return true;
        return false;
    }

    @SuppressWarnings("unchecked")
    public <M> Collection<ModuleDescriptor<M>> getModuleDescriptors(ModuleOfClassPredicate<M> predicate) {
        List<ModuleDescriptor<M>> result = new ArrayList<ModuleDescriptor<M>>();
        for (ModuleDescriptor<?> d : all()) if (predicate.matches((ModuleDescriptor<M>) d)) result.add((ModuleDescriptor<M>) d);
        return result;
    }

    public <D extends ModuleDescriptor<?>> List<D> getEnabledModuleDescriptorsByClass(Class<D> descriptorClass) {
        List<D> result = new ArrayList<D>();
        for (ModuleDescriptor<?> d : all()) {
            if (descriptorClass.isInstance(d) && isPluginModuleEnabled(d.getCompleteKey())) result.add(descriptorClass.cast(d));
        }
        return result;
    }

    public <M> List<M> getEnabledModulesByClass(Class<M> moduleClass) {
        List<M> result = new ArrayList<M>();
        for (ModuleDescriptor<M> d : getModuleDescriptors(new ModuleOfClassPredicate<M>(moduleClass))) {
            if (isPluginModuleEnabled(d.getCompleteKey())) result.add(d.getModule());
        }
        return result;
    }

    // PluginController

    public synchronized void enablePluginModule(String completeKey) { disabled.remove(completeKey); }

    /**
     * Only adds the key to a set, whereas Atlassian's controller also publishes a
     * PluginModuleDisabledEvent.
     */
    public synchronized void disablePluginModule(String completeKey) { disabled.add(completeKey); }

    // ModuleFactory

    public <T> T createModule(String className, ModuleDescriptor<T> moduleDescriptor) {
        try {
            return (T) container.create(Class.forName(className));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A module of any other type: a component's module is its bean; another class is made once, on first use. */
    private class Module implements ModuleDescriptor<Object> {
        private final String pluginKey, key, className;
        private final boolean component;
        private Object module;

        Module(String pluginKey, String key, String className, boolean component) {
            this.pluginKey = pluginKey;
            this.key = key;
            this.className = className;
            this.component = component;
        }

        Module(String pluginKey, String key, String className, Object module) {
            this(pluginKey, key, className, false);
            this.module = module;
        }

        public String getCompleteKey() { return pluginKey + ":" + key; }

        public String getPluginKey() { return pluginKey; }

        @SuppressWarnings("unchecked")
        public Class<Object> getModuleClass() {
            if (module != null) return (Class<Object>) module.getClass();
            try {
                return className == null ? null : (Class<Object>) Class.forName(className);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }

        public synchronized Object getModule() {
            if (module == null && className != null) module = component ? container.get(getModuleClass()) : container.create(getModuleClass());
            return module;
        }
    }
}
