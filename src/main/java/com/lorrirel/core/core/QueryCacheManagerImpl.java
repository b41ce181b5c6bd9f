package com.lorrirel.core.core;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.lorrirel.core.api.QueryCacheManager;
import com.lorrirel.core.model.Context;
import com.lorrirel.core.model.joints.JointTable;
import com.lorrirel.core.model.query.DynamicTableInstance;
import com.lorrirel.core.model.query.Query;
import com.lorrirel.spi.CacheManager;

import java.io.Serializable;

import org.apache.commons.lang3.SerializationUtils;

/**
 * Caches the results of saved queries and joint tables that ask for it, one cache per drawer.
 * Keys are "tablename|context|hash of the instance", so that purging a table removes all its
 * variants. Values are handed out as copies, so that a caller changing its result (e.g. the
 * permissions of one user) does not change the cached one.
 */
public class QueryCacheManagerImpl implements QueryCacheManager {
    private static final String CACHE_PREFIX = "com.lorrirel.lorrirel-base-plugin.query-cache.";

    private final CacheManager cacheManager;

    public QueryCacheManagerImpl(CacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

    @Override
    public <T extends Serializable> T getOrSet(Drawer drawer, DynamicTableInstance instance, boolean refresh, CacheManager.InitialValue<T> initialValue, Class<T> clazz) {
        if (!instance.getOriginal().isCached()) {
            return initialValue.generate();
        }
        CacheManager.Cache<T> cache = cacheManager.getCache(CACHE_PREFIX + drawer, clazz, false, new Function<T, T>() {
            @Override
            public T apply(T input) {
                return SerializationUtils.clone(input);
            }
        });
        // Ids of saved queries are per space, so the context is part of the key
        Context context = LorriRelConnectorImpl.currentContext();
        String key = prefix(instance.getOriginal().getTablename()) + (context != null ? context.asString() : "") + "|" + instance.hashCode();
        if (refresh) {
            T value = initialValue.generate();
            cache.put(key, value);
            return SerializationUtils.clone(value);
        }
        return cache.getOrSet(key, initialValue);
    }

    @Override
    public void purge(DynamicTableInstance instance) {
        if (instance == null) {
            for (Drawer drawer : Drawer.values()) {
                cacheManager.getCache(CACHE_PREFIX + drawer, null).removeAll();
            }
        } else {
            purge(instance.getOriginal().getTablename());
        }
    }

    @Override
    public void purge(Query query) {
        // The table names of DTJointTable and DTQuery
        purge(query instanceof JointTable ? query.getKey() : "QUERY-" + Objects.firstNonNull(query.getKey(), ""));
    }

    private void purge(String tablename) {
        for (Drawer drawer : Drawer.values()) {
            CacheManager.Cache<Serializable> cache = cacheManager.getCache(CACHE_PREFIX + drawer, null);
            for (String key : cache.getKeys()) {
                if (key.startsWith(prefix(tablename))) {
                    cache.remove(key);
                }
            }
        }
    }

    private static String prefix(String tablename) {
        return tablename + "|";
    }
}
