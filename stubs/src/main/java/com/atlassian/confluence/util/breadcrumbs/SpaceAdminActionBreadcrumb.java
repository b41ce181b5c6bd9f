// Stand-in for Confluence's API (com.atlassian.confluence.util.breadcrumbs): only the members this plug-in calls.
package com.atlassian.confluence.util.breadcrumbs;

import com.atlassian.confluence.spaces.Space;
import com.opensymphony.xwork.Action;

/** The step of a space administration action. */
public class SpaceAdminActionBreadcrumb implements Breadcrumb {

    public SpaceAdminActionBreadcrumb(Action action, Space space) {
    }
}
