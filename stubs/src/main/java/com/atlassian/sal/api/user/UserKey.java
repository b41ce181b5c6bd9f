// Stand-in for the Atlassian SAL API (com.atlassian.sal.api.user): only the members this plug-in calls.
package com.atlassian.sal.api.user;

/** The lasting key of a user; two keys with the same value are equal. */
public final class UserKey {

    private final String value;

    public UserKey(String value) {
        this.value = value;
    }

    public String getStringValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UserKey && value.equals(((UserKey) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
