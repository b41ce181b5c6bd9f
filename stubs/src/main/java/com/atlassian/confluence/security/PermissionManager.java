// Stand-in for Confluence's API (com.atlassian.confluence.security): only the members this plug-in calls.
package com.atlassian.confluence.security;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.user.User;

/**
 * Answers from the host's settings. "permission.NAME" grants a site permission and
 * "space.KEY.permission.NAME" a space permission; NAME is a Permission, or CREATE (create spaces on
 * the site, pages in a space). A value is a comma list of user names, group names and "anonymous"
 * (everyone, also without a login). A page has the permissions of its space; a Confluence
 * administrator is who has the site's ADMINISTER permission.
 */
public class PermissionManager {

    public static final Object TARGET_APPLICATION = "TARGET_APPLICATION";

    private final BootstrapManager bootstrapManager;
    private final UserAccessor userAccessor;

    public PermissionManager(BootstrapManager bootstrapManager, UserAccessor userAccessor) {
        this.bootstrapManager = bootstrapManager;
        this.userAccessor = userAccessor;
    }

    public boolean hasPermission(User user, Permission permission, Object target) {
        return isGranted(user, target, permission.name());
    }

    public boolean hasCreatePermission(User user, Object container, Class<?> typeToCreate) {
        return isGranted(user, container, "CREATE");
    }

    public boolean isConfluenceAdministrator(User user) {
        return isGranted(user, TARGET_APPLICATION, Permission.ADMINISTER.name());
    }

    private boolean isGranted(User user, Object target, String permission) {
        if (target instanceof AbstractPage) {
            target = ((AbstractPage) target).getSpace();
        }
        String grantees;
        if (target == TARGET_APPLICATION) {
            grantees = bootstrapManager.getProperty("permission." + permission);
        } else if (target instanceof Space) {
            grantees = bootstrapManager.getProperty("space." + ((Space) target).getKey() + ".permission." + permission);
        } else {
            return false;
        }
        if (grantees == null) {
            return false;
        }
        for (String grantee : grantees.trim().split("\\s*,\\s*")) {
            if (grantee.equals("anonymous")
                    || user != null && (grantee.equals(user.getName()) || userAccessor.getGroupNames(user).contains(grantee))) {
                return true;
            }
        }
        return false;
    }
}
