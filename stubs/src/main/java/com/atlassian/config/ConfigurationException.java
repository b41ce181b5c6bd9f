// Stand-in for the Atlassian configuration API (com.atlassian.config): only what this plug-in uses.
package com.atlassian.config;

@SuppressWarnings("serial")
public class ConfigurationException extends Exception {

    public ConfigurationException(String message) {
        super(message);
    }
}
