/*
 * Blueprint context provider that adds a "vName" entry with the value "Sherlock" to the blueprint
 * context and returns that same context object.
 */
package com.lorrirel.base;

import com.atlassian.confluence.plugins.createcontent.api.contextproviders.AbstractBlueprintContextProvider;
import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContext;

public class MyContextProvider extends AbstractBlueprintContextProvider {

    protected BlueprintContext updateBlueprintContext(BlueprintContext blueprintContext) {

        // Put custom context values.
        blueprintContext.put("vName", "Sherlock");
        
        return blueprintContext;
    }

}
