// Stand-in for Confluence's API (com.atlassian.confluence.pages): only what this plug-in and the host use.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.spaces.Space;

public class Page extends AbstractPage {

    public Page(long id, String title, String creatorName, Space space) {
        this.id = id;
        this.title = title;
        this.creatorName = creatorName;
        this.lastModifierName = creatorName;
        this.space = space;
    }

    @Override
    public String getType() {
        return "page";
    }

    /** The host's pages are the spaces' home pages, which have no parent. */
    public Page getParent() {
        return null;
    }
}
