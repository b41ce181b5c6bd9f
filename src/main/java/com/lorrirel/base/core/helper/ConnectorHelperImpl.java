/*
 * Resolves DDL dialects registered as plugin modules, and looks up or lists JNDI datasources. The
 * dialect lookups all go through getDialectsDescriptors, which keeps one enabled descriptor per
 * dialect key. getDialect searches that set, getDialects maps it to modules, and getDialectInfos
 * ranks it with a verified flag. The JNDI methods temporarily replace the thread's context class
 * loader so that InitialContext is created under another loader, and restore the previous loader
 * afterwards.
 */
package com.lorrirel.base.core.helper;

import com.atlassian.plugin.PluginAccessor;
import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.lorrirel.base.api.LorrirelDialectModuleDescriptor;
import com.lorrirel.core.api.ConnectorHelper;
import com.lorrirel.core.model.DialectInfo;
import com.lorrirel.dialect.api.DDLDialect;
import com.lorrirel.dialect.api.DDLDialectMetadata;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper functions to access DDL dialects and JNDI datasources
 */
public class ConnectorHelperImpl implements ConnectorHelper {
    private static final Logger log = LoggerFactory.getLogger(ConnectorHelperImpl.class);

    final PluginAccessor pluginAccessor;

    public ConnectorHelperImpl(PluginAccessor pluginAccessor) {
        this.pluginAccessor = pluginAccessor;
    }

    @Override
    public DDLDialect getDialect(String dialectKey) {
        // A null key fails fast; an unknown key raises a RuntimeException instead of returning
        // null.
        Preconditions.checkNotNull(dialectKey, "dialectKey");

        for (DDLDialect dialect: getDialects()) {
            if (Objects.equal(dialectKey, dialect.getDialectKey())) {
                return dialect;
            }
        }
        throw new RuntimeException("Dialect is not registered: " + dialectKey);
    }

    @Override
    public List<DialectInfo> getDialectInfos() {
        // A dialect is verified when both its plugin and its dialect key are in these lists
        List<String> approvedPlugins = Lists.newArrayList("com.lorrirel.lorrirel-dialects-plugin", "com.lorrirel.lorrirel-base-plugin");
        List<String> approvedDialects = Lists.newArrayList(
                "com.lorrirel.jdbc.dialect.PostgreSQLDDLDialect",
                "com.lorrirel.jdbc.dialect.HsqlDDLDialect"
        );

        List<DialectInfo> results = Lists.newArrayList();
        List<LorrirelDialectModuleDescriptor> descriptors = getDialectsDescriptors();
        for (LorrirelDialectModuleDescriptor descriptor : descriptors) {
            DDLDialectMetadata dialect = descriptor.getModule();
            if (dialect == null) {
                continue;
            }
            // A third-party dialect, or an approved dialect key supplied by a plugin outside the
            // approved list, is listed but not verified.
            boolean verified = approvedPlugins.contains(descriptor.getPluginKey()) && approvedDialects.contains(dialect.getDialectKey());
            DialectInfo dialectInfo = new DialectInfo(dialect, verified);
            results.add(dialectInfo);
        }
        // Sorted by descending score, since the descriptor list comes from a HashMap in no set
        // order: scores 3 and 7 put 7 first.
        Collections.sort(results, new Comparator<DialectInfo>() {
            @Override
            public int compare(DialectInfo o1, DialectInfo o2) {
                return o2.score - o1.score;
            }
        });

        return results;
    }

    /**
     * Return the enabled descriptors, one per dialect key
     */
    public List<LorrirelDialectModuleDescriptor> getDialectsDescriptors() {
        List<LorrirelDialectModuleDescriptor> descriptors = pluginAccessor.getEnabledModuleDescriptorsByClass(LorrirelDialectModuleDescriptor.class);
        Map<String, LorrirelDialectModuleDescriptor> byDialectKey = Maps.newHashMap();
        for (LorrirelDialectModuleDescriptor descriptor : descriptors) {
            DDLDialect module = descriptor.getModule();
            LorrirelDialectModuleDescriptor existing = byDialectKey.get(module.getDialectKey());
            // A descriptor from any other plugin overwrites an earlier one with the same key, and
            // a base-plugin descriptor is dropped once its key is taken. So another plugin's
            // dialect wins whatever the iteration order, and between two other plugins the later
            // one wins.
            if (existing != null && Objects.equal(descriptor.getPluginKey(), "com.lorrirel.lorrirel-base-plugin")) {
                // A dialect of the base plugin doesn't replace one already registered
                continue;
            }
            byDialectKey.put(module.getDialectKey(), descriptor);
        }
        return Lists.newArrayList(byDialectKey.values());
    }

    public List<DDLDialect> getDialects() {
        // Lists.transform returns a lazy view, so getModule is called again each time an element
        // of the returned list is read.
        return Lists.transform(getDialectsDescriptors(), new Function<LorrirelDialectModuleDescriptor, DDLDialect>() {
            @Override
            public DDLDialect apply(LorrirelDialectModuleDescriptor input) {
                return input.getModule();
            }
        });
    }

    @Override
    public DataSource getJndiDatasource(String jndi) {
        DataSource ds = null;
        ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
        // The thread uses the loader of the class of this class's own loader, not the plugin
        // loader itself, while InitialContext is built.
        Thread.currentThread().setContextClassLoader(ConnectorHelperImpl.class.getClassLoader().getClass().getClassLoader());
        try {
            InitialContext ctx = new InitialContext();
            ds = (DataSource) ctx.lookup(jndi);
            if (ds == null) {
                throw new RuntimeException("Datasource " + jndi + " not found");
            }
        } catch (NameNotFoundException exception) {
            throw new RuntimeException("Datasource " + jndi + " not found");
        } catch (NamingException exception) {
            throw new RuntimeException(exception);
        } finally {
            if (contextClassLoader != null) {
                Thread.currentThread().setContextClassLoader(contextClassLoader);
            }
        }
        return ds;
    }

    @Override
    public Map<String, Map<String, String>> listJndiEntries(String context) throws NamingException {
        // A blank context falls back to the JDBC subcontext of the component environment.
        if (StringUtils.isBlank(context)) {
            context = "java:comp/env/jdbc";
        }
        Map<String, Map<String, String>> result = Maps.newHashMap();

        ClassLoader classLoader = this.getClass().getClassLoader();
        int level = 0;
        // Walks from this class's loader up to the level where getParent reports null; each level
        // gets its own entry, whether or not its lookup succeeds.
        while (classLoader != null) {
            listJndiEntries(context, result, classLoader, level);
            // Find the parent classloader in case we don't find the JNDI pools from this class loader
            classLoader = classLoader.getParent();
            level += 1;
        }

        return result;
    }

    /**
     * Peek into the given context and add all its elements into result
     * Return true if OK, false if failure.
     */
    private boolean listJndiEntries(String root, Map<String, Map<String, String>> result, ClassLoader jndiContextClassLoader, int level) throws NamingException {
        ClassLoader contextClassLoader = null;
        // Keys carry the depth and the loader's class name, with level 0 for this class's own
        // loader.
        String key = "Classloader level " + level + " (" + jndiContextClassLoader.getClass().getCanonicalName() + ")";
        try {
            contextClassLoader = Thread.currentThread().getContextClassLoader();
            // As in getJndiDatasource, the thread uses the loader that loaded the given loader's
            // class, not the given loader itself.
            Thread.currentThread().setContextClassLoader(jndiContextClassLoader.getClass().getClassLoader());

            InitialContext ctx = new InitialContext();
            Map<String, String> context = Maps.newHashMap();
            addAll(context, ctx, root);
            result.put(key, context);
            return true;
        } catch (Exception ne) {
            result.put(key, ImmutableMap.of("Exception", ne.toString()));
            return false;
        } finally {
            if (contextClassLoader != null) {
                Thread.currentThread().setContextClassLoader(contextClassLoader);
            }
        }
    }

    private void addAll(Map<String, String> result, Context ctx, String path) throws NamingException {
        List<NameClassPair> list = toList(ctx.list(path));
        for (NameClassPair element: list) {
            String className = element.getClassName();
            // Shortens a fully qualified class name to its simple name, so
            // com.example.PoolDataSource becomes PoolDataSource; a null name, or one ending in a
            // dot, is kept as it is.
            if (className != null && className.contains(".") && !className.endsWith(".")) {
                className = className.substring(className.lastIndexOf('.') + 1);
            }
            result.put(path + "/" + element.getName(), className);
            // Entries whose simple class name contains "Context" are treated as subcontexts and
            // listed recursively under the extended path, such as path/sub/entry.
            if (className != null && className.contains("Context")) {
                addAll(result, ctx, path + "/" + element.getName());
            }
        }
    }

    /**
     * Drains the naming enumeration eagerly into a list before the caller iterates over it.
     */
    private <T> List<T> toList(NamingEnumeration<? extends T> list) throws NamingException {
        List<T> namings = Lists.newArrayList();
        while (list.hasMore()) {
            namings.add(list.next());
        }
        return namings;
    }
}
