// Stand-in for Confluence's API (com.atlassian.confluence.user): only the members this plug-in and the host's PermissionManager call.
package com.atlassian.confluence.user;

import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.Group;
import com.atlassian.user.User;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The users of the host's settings: "users" lists the names, and for each name "user.NAME.key",
 * "user.NAME.fullName", "user.NAME.email" and "user.NAME.groups" (a comma list). A group exists when
 * a user belongs to it.
 */
public class UserAccessor {

    private final Map<String, ConfluenceUser> users = new LinkedHashMap<String, ConfluenceUser>();
    private final Map<String, List<String>> groupNames = new LinkedHashMap<String, List<String>>();

    public UserAccessor(BootstrapManager bootstrapManager) {
        for (String name : bootstrapManager.getProperty("users").trim().split("\\s*,\\s*")) {
            String prefix = "user." + name + ".";
            users.put(name, new ConfluenceUserImpl(new UserKey(bootstrapManager.getProperty(prefix + "key")), name,
                    bootstrapManager.getProperty(prefix + "fullName"), bootstrapManager.getProperty(prefix + "email")));
            groupNames.put(name, Arrays.asList(bootstrapManager.getProperty(prefix + "groups").trim().split("\\s*,\\s*")));
        }
    }

    public ConfluenceUser getUserByKey(UserKey key) {
        for (ConfluenceUser user : users.values()) {
            if (user.getKey().equals(key)) {
                return user;
            }
        }
        return null;
    }

    public ConfluenceUser getUserByName(String name) {
        return users.get(name);
    }

    public Group getGroup(String name) {
        for (List<String> groups : groupNames.values()) {
            if (groups.contains(name)) {
                return new Group(name);
            }
        }
        return null;
    }

    /** The groups the user belongs to. */
    public List<String> getGroupNames(User user) {
        List<String> groups = groupNames.get(user.getName());
        return groups != null ? groups : Collections.<String>emptyList();
    }

    public int countUsersWithConfluenceAccess() {
        return users.size();
    }
}
