// Stand-in for Confluence's API (com.atlassian.confluence.user): only the members this plug-in and the host call.
package com.atlassian.confluence.user;

import com.atlassian.user.User;

/** The user of the request being served on this thread; null for an anonymous request. The host sets it. */
public class AuthenticatedUserThreadLocal {

    private static final ThreadLocal<ConfluenceUser> USER = new ThreadLocal<ConfluenceUser>();

    public static ConfluenceUser get() {
        return USER.get();
    }

    public static User getUser() {
        return USER.get();
    }

    public static String getUsername() {
        ConfluenceUser user = USER.get();
        return user != null ? user.getName() : null;
    }

    public static void set(ConfluenceUser user) {
        USER.set(user);
    }
}
