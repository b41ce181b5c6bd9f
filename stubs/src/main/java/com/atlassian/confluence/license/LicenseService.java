// Stand-in for Confluence's API (com.atlassian.confluence.license): only the members this plug-in calls.
package com.atlassian.confluence.license;

import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.extras.api.confluence.ConfluenceLicense;

/** The Confluence licence, from the host's settings (license.maxUsers, server.id, license.sen). */
public class LicenseService {

    private final BootstrapManager bootstrapManager;

    public LicenseService(BootstrapManager bootstrapManager) {
        this.bootstrapManager = bootstrapManager;
    }

    public ConfluenceLicense retrieve() {
        return new ConfluenceLicense(Integer.parseInt(bootstrapManager.getProperty("license.maxUsers")),
                bootstrapManager.getProperty("server.id"), bootstrapManager.getProperty("license.sen"));
    }
}
