package com.lorrirel.core.api;

import com.lorrirel.core.model.query.DynamicTableInstance;
import com.lorrirel.core.model.query.Query;
import com.lorrirel.spi.CacheManager;

import java.io.Serializable;

/** Caches the results of saved queries and joint tables. */
public interface QueryCacheManager {

    enum Drawer {
        ABSTRACT_RESULT
    }

    /** The cached value for the instance, generated (and stored) when missing or when refresh is set. */
    <T extends Serializable> T getOrSet(Drawer drawer, DynamicTableInstance instance, boolean refresh, CacheManager.InitialValue<T> initialValue, Class<T> clazz);

    /** Removes the entries of the instance's table; null removes every entry. */
    void purge(DynamicTableInstance instance);

    /** Removes the entries of the query. */
    void purge(Query query);
}
