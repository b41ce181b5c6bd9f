/*
 * Web condition that shows an item only when the current space has a connection of its own: a
 * missing space, a null connection, DISABLED or INHERIT all hide it.
 */
package com.lorrirel.base.condition;

import com.atlassian.confluence.spaces.Space;
import com.lorrirel.core.api.LorriRelConnector;
import com.lorrirel.core.api.model.ConnectionDetails;
import com.lorrirel.core.model.Context;

import java.util.Map;

/** Check if the space has a datasource of its own, not inheriting from any other */
public class HasSpaceDatasourceCondition extends HasDatasourceCondition {
    public HasSpaceDatasourceCondition(LorriRelConnector connector) {
        super(connector);
    }

    @Override
    public boolean shouldDisplay(Map<String, Object> context) {
        Space space = (Space) context.get("space");
        // Without a space there is nothing to look up, so it returns false before reaching the
        // connector.
        if (space==null) return false;

        ConnectionDetails cnx = connector.getConnectionDetails(Context.bySpace(space.getKey()));
        if (cnx==null) return false;
        return (cnx.getType() != ConnectionDetails.Type.DISABLED && cnx.getType() != ConnectionDetails.Type.INHERIT);
    }
}
