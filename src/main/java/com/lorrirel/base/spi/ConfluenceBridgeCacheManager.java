package com.lorrirel.base.spi;

import com.google.api.client.util.Lists;
import com.google.common.base.Function;
import com.lorrirel.spi.CacheManager;
import com.lorrirel.spi.utils.Option;

import java.io.Serializable;
import java.util.List;

/**
 * Adapts the Confluence cache manager to the CacheManager SPI; each getCache call wraps the named
 * Confluence cache in a new typed view.
 */
public class ConfluenceBridgeCacheManager implements CacheManager {

    private final com.atlassian.cache.CacheManager delegate;

    public ConfluenceBridgeCacheManager(com.atlassian.cache.CacheManager confluenceCacheManager) {
        delegate = confluenceCacheManager;
    }

    @Override
    public <T extends Serializable> Cache<T> getCache(String cacheName, Class<T> clazz) {
        // No null storage and no cloner, so reads return the cached object itself.
        return new ConfluenceBridgeCache<T>(delegate.getCache(cacheName), clazz, false, null);
    }

    @Override
    public <T extends Serializable> Cache<T> getCache(String cacheName, Class<T> clazz, boolean hasNullValues, Function<T, T> cloner) {
        return new ConfluenceBridgeCache<T>(delegate.getCache(cacheName), clazz, hasNullValues, cloner);
    }

    /**
     * When nullValueAllowed is set, every value is stored wrapped in an Option so a cached null
     * can be told apart from a missing key. All views on one cache name must use the same flag, or
     * reads will miss entries written by another view.
     */
    private static class ConfluenceBridgeCache<T extends Serializable> implements Cache<T>{
        private final com.atlassian.cache.Cache delegate;
        private final Class<T> clazz;
        private final boolean nullValueAllowed;
        private final Function<T, T> cloner;

        private ConfluenceBridgeCache(com.atlassian.cache.Cache cache, Class<T> clazz, boolean nullValueAllowed, Function<T, T> cloner) {
            this.delegate = cache;
            this.nullValueAllowed = nullValueAllowed;
            this.clazz = clazz;
            this.cloner = cloner;
        }

        @Override
        public T get(String key) {
            return get(key, null);
        }

        @Override
        public T get(String key, T defaultValue) {
            // A view with a null clazz only supports removeAll, remove and getKeys.
            if(clazz==null) throw new IllegalStateException("This cache is only accessible for purge(), " +
                    "since its type is undefined. " + delegate.getName());
            Object value = delegate.get(key);
            // With null storage, a raw unwrapped entry or an Option holding another type falls
            // through to the default value.
            if (nullValueAllowed) {
                if (value instanceof Option) {
                    // Retrieve the content of the option we retrieved
                    value = ((Option) value).get();
                    // The option embeds the right type, so we've found our value
                    if (clazz.isInstance(value)) {
                        // Return a copy to avoid accidentally storing this value into the cache
                        return cloneOf((T) value);
                    }
                    // The option embeds null, which is a cached value
                    if(value == null) {
                        return null;
                    }
                }
            } else {
                // The value has the right type, so we've found our value
                if (clazz.isInstance(value)) {
                    // Return a copy to avoid accidentally storing this value into the cache
                    return cloneOf((T) value);
                }
            }

            // Return a copy to avoid accidentally storing this value into the cache
            return cloneOf(defaultValue);
        }

        @Override
        public void put(String key, T value) {
            if (nullValueAllowed) {
                // Non-null values are wrapped as well, because get() ignores raw entries when
                // nulls are allowed.
                delegate.put(key, new Option(value));
            } else {
                delegate.put(key, value);
            }
        }

        @Override
        public T getOrSet(String key, InitialValue<? extends T> initializer) {
            if(clazz==null) throw new IllegalStateException("This cache is only accessible for purge(), " +
                    "since its type is undefined. " + delegate.getName());
            Object value = delegate.get(key);
            if (nullValueAllowed) {
                if (value instanceof Option) {
                    // Retrieve the content of the option we retrieved
                    value = ((Option) value).get();
                    // The option embeds the right type, so we've found our value
                    if (clazz.isInstance(value)) {
                        // Return a copy to avoid accidentally storing this value into the cache
                        return cloneOf((T) value);
                    }
                    // The option embeds null, which is a cached value
                    if (value == null){
                        return null;
                    }
                }
            } else {
                // The value has the right type, so we've found our value
                if (clazz.isInstance(value)) {
                    // Return a copy to avoid accidentally storing this value into the cache
                    return cloneOf((T) value);
                }
            }

            // Store the value only at the last moment
            value = initializer.generate();
            // The generated value is stored as is; only the returned value goes through the
            // cloner.
            if (nullValueAllowed) {
                delegate.put(key, new Option(value));
            } else {
                delegate.put(key, value);
            }

            // Return a copy to avoid accidentally storing this value into the cache
            return cloneOf((T) value);
        }

        /**
         * Also applied to the default value, so a cloner must accept null: get(key) on a miss
         * passes null here. Without a cloner the instance is returned as is.
         */
        private T cloneOf(T t) {
            if(cloner!=null) {
                return cloner.apply(t);
            }
            else {
                return t;
            }
        }

        @Override
        public void removeAll() {
            delegate.removeAll();
        }

        @Override
        public void remove(String key) {
            delegate.remove(key);
        }

        @Override
        public List<String> getKeys() {
            // Copies the keys into a new list, detached from the cache.
            return Lists.newArrayList(delegate.getKeys());
        }
    }
}
