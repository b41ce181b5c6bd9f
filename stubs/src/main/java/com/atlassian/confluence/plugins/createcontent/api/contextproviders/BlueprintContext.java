// Stand-in for Confluence's API (com.atlassian.confluence.plugins.createcontent.api.contextproviders): only the members this plug-in and the host call.
package com.atlassian.confluence.plugins.createcontent.api.contextproviders;

import java.util.HashMap;
import java.util.Map;

/** The values a content template is rendered with. */
public class BlueprintContext {

    private final Map<String, Object> map = new HashMap<String, Object>();

    public void put(String key, Object value) {
        map.put(key, value);
    }

    public Map<String, Object> getMap() {
        return map;
    }
}
