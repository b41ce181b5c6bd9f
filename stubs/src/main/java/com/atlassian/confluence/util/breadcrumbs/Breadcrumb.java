// Stand-in for Confluence's API (com.atlassian.confluence.util.breadcrumbs): only what this plug-in uses.
package com.atlassian.confluence.util.breadcrumbs;

/** A step of the navigation trail shown above a page. */
public interface Breadcrumb {
}
