// Stand-in for Confluence's API (com.atlassian.confluence.core): only the members this plug-in calls.
package com.atlassian.confluence.core;

import com.atlassian.config.ConfigurationException;
import com.atlassian.confluence.setup.BootstrapManager;

/** The server id, from the host's settings (server.id). */
public class ConfluenceSidManager {

    private final BootstrapManager bootstrapManager;

    public ConfluenceSidManager(BootstrapManager bootstrapManager) {
        this.bootstrapManager = bootstrapManager;
    }

    public String getSid() throws ConfigurationException {
        String sid = bootstrapManager.getProperty("server.id");
        if (sid == null) {
            throw new ConfigurationException("The host settings have no server.id");
        }
        return sid;
    }
}
