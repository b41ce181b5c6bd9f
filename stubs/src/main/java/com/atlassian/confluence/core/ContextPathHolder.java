// Stand-in for Confluence's API (com.atlassian.confluence.core): only the members this plug-in calls.
package com.atlassian.confluence.core;

import com.atlassian.confluence.setup.BootstrapManager;

/** The context path the host serves under, from the host's settings (context.path, "" for the root). */
public class ContextPathHolder {

    private final BootstrapManager bootstrapManager;

    public ContextPathHolder(BootstrapManager bootstrapManager) {
        this.bootstrapManager = bootstrapManager;
    }

    public String getContextPath() {
        return bootstrapManager.getProperty("context.path");
    }
}
