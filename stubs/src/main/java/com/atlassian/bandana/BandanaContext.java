// Stand-in for the Atlassian Bandana API (com.atlassian.bandana): only what this plug-in uses.
package com.atlassian.bandana;

/** A scope in which Bandana keeps its values. */
public interface BandanaContext {
}
