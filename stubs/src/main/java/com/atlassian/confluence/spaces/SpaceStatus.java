// Stand-in for Confluence's API (com.atlassian.confluence.spaces): only what this plug-in uses.
package com.atlassian.confluence.spaces;

public enum SpaceStatus {
    CURRENT
}
