// Stand-in for Confluence's API (com.atlassian.confluence.core): only the members this plug-in calls.
package com.atlassian.confluence.core;

import com.atlassian.confluence.pages.PageManager;

/** Finds content by id. The host's only content is the spaces' home pages. */
public class ContentEntityManager {

    private final PageManager pageManager;

    public ContentEntityManager(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    public ContentEntityObject getById(long id) {
        return pageManager.getAbstractPage(id);
    }
}
