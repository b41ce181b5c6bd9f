// Stand-in for the Atlassian cache API (com.atlassian.cache): only the members this plug-in calls.
package com.atlassian.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/** A named cache held in memory. Putting null removes the key, since a missing key also reads as null. */
public class Cache {

    private final String name;
    private final ConcurrentMap<String, Object> values = new ConcurrentHashMap<String, Object>();

    Cache(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Object get(String key) {
        return values.get(key);
    }

    public void put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public void remove(String key) {
        values.remove(key);
    }

    public void removeAll() {
        values.clear();
    }

    public Collection<String> getKeys() {
        return new ArrayList<String>(values.keySet());
    }
}
