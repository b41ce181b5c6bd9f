package com.lorrirel.spi;

import com.google.common.base.Function;

import java.io.Serializable;
import java.util.List;

/**
 * Named caches provided by the host.
 */
public interface CacheManager {

    /** A cache without null storage and without cloner. With a null clazz, only remove, removeAll and getKeys work. */
    <T extends Serializable> Cache<T> getCache(String name, Class<T> clazz);

    <T extends Serializable> Cache<T> getCache(String name, Class<T> clazz, boolean hasNullValues, Function<T, T> cloner);

    interface Cache<T> {
        T get(String key);

        T get(String key, T defaultValue);

        void put(String key, T value);

        /** Returns the cached value, or generates, stores and returns it. */
        T getOrSet(String key, InitialValue<? extends T> initializer);

        void removeAll();

        void remove(String key);

        List<String> getKeys();
    }

    interface InitialValue<T> {
        T generate();
    }
}
