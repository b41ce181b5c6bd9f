package com.lorrirel.base.condition;

import com.atlassian.confluence.spaces.Space;
import com.lorrirel.core.api.LorriRelConnector;
import com.lorrirel.core.api.model.ConnectionDetails;
import com.lorrirel.core.model.Context;

import java.util.Map;

/** Check if the space inherits from the global connection */
public class HasGlobalDatasourceCondition extends HasDatasourceCondition {
    public HasGlobalDatasourceCondition(LorriRelConnector connector) {
        super(connector);
    }

    @Override
    public boolean shouldDisplay(Map<String, Object> context) {
        Space space = (Space) context.get("space");
        if (space==null) return false;

        ConnectionDetails cnx = connector.getConnectionDetails(Context.bySpace(space.getKey()));
        if (cnx != null && cnx.getType() == ConnectionDetails.Type.INHERIT) {
            // We have a global datasource, if its type is not disabled
            if (cnx.getParent()!=null && cnx.getParent().getType()!=ConnectionDetails.Type.DISABLED) {
                return true;
            }
        }
        return false;
    }
}
