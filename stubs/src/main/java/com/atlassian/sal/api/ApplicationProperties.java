// Stand-in for the Atlassian SAL API (com.atlassian.sal.api): only the members this plug-in calls.
package com.atlassian.sal.api;

import com.atlassian.confluence.setup.BootstrapManager;

/** What the host tells about itself, from its settings (port, context.path, confluence.version, confluence.buildNumber). */
public class ApplicationProperties {

    private final BootstrapManager bootstrapManager;

    public ApplicationProperties(BootstrapManager bootstrapManager) {
        this.bootstrapManager = bootstrapManager;
    }

    /** The host's address on 127.0.0.1, with its port and context path. */
    public String getBaseUrl(UrlMode urlMode) {
        return "http://127.0.0.1:" + bootstrapManager.getProperty("port") + bootstrapManager.getProperty("context.path");
    }

    public String getVersion() {
        return bootstrapManager.getProperty("confluence.version");
    }

    public String getBuildNumber() {
        return bootstrapManager.getProperty("confluence.buildNumber");
    }
}
