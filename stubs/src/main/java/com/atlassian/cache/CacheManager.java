// Stand-in for the Atlassian cache API (com.atlassian.cache): only the members this plug-in calls.
package com.atlassian.cache;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/** Hands out one cache per name, created on first use. */
public class CacheManager {

    private final ConcurrentMap<String, Cache> caches = new ConcurrentHashMap<String, Cache>();

    public Cache getCache(String name) {
        caches.putIfAbsent(name, new Cache(name));
        return caches.get(name);
    }
}
