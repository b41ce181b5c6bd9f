// Stand-in for Confluence's API (com.atlassian.confluence.core): only the members this plug-in calls.
package com.atlassian.confluence.core;

/** A piece of content: a page or a comment. */
public abstract class ContentEntityObject {

    protected long id;
    protected String title;
    protected String creatorName;
    protected String lastModifierName;

    public abstract String getType();

    public long getId() {
        return id;
    }

    public String getIdAsString() {
        return String.valueOf(id);
    }

    public String getTitle() {
        return title;
    }

    public String getDisplayTitle() {
        return title;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public String getLastModifierName() {
        return lastModifierName;
    }
}
