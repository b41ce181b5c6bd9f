// Stand-in for the Atlassian plug-in framework's API (com.atlassian.plugin): only what this plug-in and the host use.
package com.atlassian.plugin;

/** A plug-in's descriptor or module could not be read. */
@SuppressWarnings("serial")
public class PluginParseException extends RuntimeException {

    public PluginParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
