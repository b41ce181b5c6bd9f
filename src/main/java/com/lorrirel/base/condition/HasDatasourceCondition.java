/*
 * Web-fragment condition that shows an item only when the space in the render context has a
 * connection whose type is not DISABLED. The map-based shouldDisplay takes the Space from the
 * "space" entry and passes its key to the Context overload, which can also be called directly.
 */
package com.lorrirel.base.condition;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;
import com.lorrirel.core.api.LorriRelConnector;
import com.lorrirel.core.api.model.ConnectionDetails;
import com.lorrirel.core.model.Context;

import java.util.Map;

/** Check if the space has a datasource. We don't check for space key validity. */
public class HasDatasourceCondition implements Condition {
    protected final LorriRelConnector connector;

    public HasDatasourceCondition(LorriRelConnector connector) {
        this.connector = connector;
    }

    @Override
    public void init(Map<String, String> params) throws PluginParseException { }

    @Override
    public boolean shouldDisplay(Map<String, Object> context) {
        Space space = (Space) context.get("space");
        // Renders outside a space carry no "space" entry, so the item is hidden without calling
        // the connector.
        if (space==null) return false;
        return shouldDisplay(Context.bySpace(space.getKey()));
    }

    public boolean shouldDisplay(Context context) {
        ConnectionDetails cnx = connector.getConnectionDetails(context);
        // A context with no connection details at all is treated like a disabled one.
        if (cnx==null) return false;

        // If the datasource is disabled, return false
        return cnx.getType()!=ConnectionDetails.Type.DISABLED;
    }
}
