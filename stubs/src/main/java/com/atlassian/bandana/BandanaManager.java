// Stand-in for the Atlassian Bandana API (com.atlassian.bandana): only the members this plug-in calls.
package com.atlassian.bandana;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/** Keeps values per context and key, in memory. */
public class BandanaManager {

    /**
     * Values live only in this map and vanish with the instance, unlike Confluence's Bandana,
     * which stores them in its database.
     */
    private final ConcurrentMap<BandanaContext, ConcurrentMap<String, Object>> values = new ConcurrentHashMap<BandanaContext, ConcurrentMap<String, Object>>();

    public Iterable<String> getKeys(BandanaContext context) {
        return new ArrayList<String>(valuesOf(context).keySet());
    }

    public Object getValue(BandanaContext context, String key) {
        return valuesOf(context).get(key);
    }

    public void setValue(BandanaContext context, String key, Object value) {
        valuesOf(context).put(key, value);
    }

    public void removeValue(BandanaContext context, String key) {
        valuesOf(context).remove(key);
    }

    private ConcurrentMap<String, Object> valuesOf(BandanaContext context) {
        values.putIfAbsent(context, new ConcurrentHashMap<String, Object>());
        return values.get(context);
    }
}
