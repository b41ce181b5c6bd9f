// Stand-in for Confluence's API (com.atlassian.confluence.pages): only the members this plug-in calls.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.SpaceStatus;

/** Finds pages by id among the spaces' home pages. */
public class PageManager {

    private final SpaceManager spaceManager;

    public PageManager(SpaceManager spaceManager) {
        this.spaceManager = spaceManager;
    }

    public AbstractPage getAbstractPage(long id) {
        for (String key : spaceManager.getAllSpaceKeys(SpaceStatus.CURRENT)) {
            Space space = spaceManager.getSpace(key);
            if (space.getHomePage() != null && space.getHomePage().getId() == id) {
                return space.getHomePage();
            }
        }
        return null;
    }
}
