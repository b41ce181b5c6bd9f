// Stand-in for Confluence's API (com.atlassian.confluence.pages): only what this plug-in and the host use.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.spaces.Space;

/** Content that lives in a space. */
public abstract class AbstractPage extends ContentEntityObject {

    protected Space space;

    public Space getSpace() {
        return space;
    }
}
