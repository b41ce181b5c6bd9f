// Stand-in for Confluence's API (com.atlassian.confluence.user): only the members this plug-in calls.
package com.atlassian.confluence.user;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.User;

public interface ConfluenceUser extends User {

    UserKey getKey();
}
