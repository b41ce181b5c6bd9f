// Stand-in for Confluence's API (com.atlassian.confluence.user): the users the host's UserAccessor hands out.
package com.atlassian.confluence.user;

import com.atlassian.sal.api.user.UserKey;

public class ConfluenceUserImpl implements ConfluenceUser {

    private final UserKey key;
    private final String name;
    private final String fullName;
    private final String email;

    public ConfluenceUserImpl(UserKey key, String name, String fullName, String email) {
        this.key = key;
        this.name = name;
        this.fullName = fullName;
        this.email = email;
    }

    @Override
    public UserKey getKey() {
        return key;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getFullName() {
        return fullName;
    }

    @Override
    public String getEmail() {
        return email;
    }
}
