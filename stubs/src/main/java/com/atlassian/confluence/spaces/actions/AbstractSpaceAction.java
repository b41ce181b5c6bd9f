// Stand-in for Confluence's API (com.atlassian.confluence.spaces.actions): only the members this plug-in calls.
package com.atlassian.confluence.spaces.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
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

    /** The space, or null when the key is missing or unknown. */
    public Space getSpace() {
        return spaceManager.getSpace(key);
    }

    public void setSpaceManager(SpaceManager spaceManager) {
        this.spaceManager = spaceManager;
    }
}
