// Stand-in for Confluence's API (com.atlassian.confluence.security): only what this plug-in uses.
package com.atlassian.confluence.security;

public enum Permission {
    VIEW, EDIT, REMOVE, ADMINISTER
}
