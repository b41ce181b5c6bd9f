// Stand-in for Confluence's API (com.atlassian.confluence.util.breadcrumbs): only the members this plug-in calls.
package com.atlassian.confluence.util.breadcrumbs;

import java.util.Collections;
import java.util.List;

/** The dashboard: the first step of every trail. */
public class DashboardBreadcrumb implements Breadcrumb {

    private static final DashboardBreadcrumb INSTANCE = new DashboardBreadcrumb();

    public static DashboardBreadcrumb getInstance() {
        return INSTANCE;
    }

    /** The trail up to this step: the dashboard alone. */
    public List<Breadcrumb> getBreadcrumbsTrail() {
        return Collections.<Breadcrumb>singletonList(this);
    }
}
