// Stand-in for Confluence's API (com.atlassian.confluence.spaces.actions): only the members this plug-in calls.
package com.atlassian.confluence.spaces.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;

/** An action about one space, named by the request parameter "key". */
public abstract class AbstractSpaceAction extends ConfluenceActionSupport {

    protected String key;
    protected SpaceManager spaceManager;

    public void setKey(String key) {
        this.key = key;
    }

    public String getSpaceKey() {
        return key;
    }

    /** Confluence's rule, and the VIEW permission on the request's space when it names one. */
    @Override
    public boolean isPermitted() {
        Space space = getSpace();
        return super.isPermitted() && (space == null || permissionManager.hasPermission(getAuthenticatedUser(), Permission.VIEW, space));
    }

    /** The space, or null when the key is missing or unknown. */
    public Space getSpace() {
        return spaceManager.getSpace(key);
    }

    public void setSpaceManager(SpaceManager spaceManager) {
        this.spaceManager = spaceManager;
    }
}
