// Stand-in for the Atlassian plug-in framework's API (com.atlassian.plugin.web): only the members this plug-in implements.
package com.atlassian.plugin.web;

import com.atlassian.plugin.PluginParseException;

import java.util.Map;

/** Decides whether a web item shows. The host calls init once, then shouldDisplay with "space" -> the Space. */
public interface Condition {

    void init(Map<String, String> params) throws PluginParseException;

    boolean shouldDisplay(Map<String, Object> context);
}
