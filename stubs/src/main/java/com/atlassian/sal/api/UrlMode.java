// Stand-in for the Atlassian SAL API (com.atlassian.sal.api): only what this plug-in uses.
package com.atlassian.sal.api;

public enum UrlMode {
    CANONICAL
}
