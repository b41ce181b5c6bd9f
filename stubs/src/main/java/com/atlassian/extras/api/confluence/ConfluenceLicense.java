// Stand-in for the Atlassian licence API (com.atlassian.extras.api.confluence): only the members this plug-in calls.
package com.atlassian.extras.api.confluence;

/** The Confluence licence (not the plug-in's). */
public class ConfluenceLicense {

    private final int maximumNumberOfUsers;
    private final String serverId;
    private final String supportEntitlementNumber;

    public ConfluenceLicense(int maximumNumberOfUsers, String serverId, String supportEntitlementNumber) {
        this.maximumNumberOfUsers = maximumNumberOfUsers;
        this.serverId = serverId;
        this.supportEntitlementNumber = supportEntitlementNumber;
    }

    public int getMaximumNumberOfUsers() {
        return maximumNumberOfUsers;
    }

    public String getServerId() {
        return serverId;
    }

    public String getSupportEntitlementNumber() {
        return supportEntitlementNumber;
    }
}
