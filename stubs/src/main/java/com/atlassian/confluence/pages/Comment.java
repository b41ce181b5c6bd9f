// Stand-in for Confluence's API (com.atlassian.confluence.pages): only the members this plug-in calls.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

/** A comment on a page. The host has no comments, so none is ever made. */
public class Comment extends ContentEntityObject {

    @Override
    public String getType() {
        return "comment";
    }

    public ContentEntityObject getOwner() {
        return null;
    }
}
