// Stand-in for the Atlassian user API (com.atlassian.user): only the members this plug-in calls.
package com.atlassian.user;

public class Group {

    private final String name;

    public Group(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
