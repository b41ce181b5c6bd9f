// Stand-in for the Atlassian user API (com.atlassian.user): only the members this plug-in calls.
package com.atlassian.user;

public interface User {

    String getName();

    String getFullName();

    String getEmail();
}
