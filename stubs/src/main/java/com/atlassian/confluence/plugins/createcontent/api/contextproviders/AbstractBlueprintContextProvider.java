// Stand-in for Confluence's API (com.atlassian.confluence.plugins.createcontent.api.contextproviders): only the members this plug-in overrides and the host calls.
package com.atlassian.confluence.plugins.createcontent.api.contextproviders;

import java.util.Map;

/** Adds values to the context a blueprint's content template is rendered with. */
public abstract class AbstractBlueprintContextProvider {

    protected abstract BlueprintContext updateBlueprintContext(BlueprintContext context);

    /** Called by the host: the values the provider adds. */
    public Map<String, Object> getContextMap() {
        return updateBlueprintContext(new BlueprintContext()).getMap();
    }
}
