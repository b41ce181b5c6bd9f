// Stand-in for Confluence's API (com.atlassian.confluence.setup.bandana): only what this plug-in uses.
package com.atlassian.confluence.setup.bandana;

import com.atlassian.bandana.BandanaContext;

import java.util.Objects;

/** The Bandana scope of one space, or the global one. Two contexts of the same space are equal. */
public class ConfluenceBandanaContext implements BandanaContext {

    public static final ConfluenceBandanaContext GLOBAL_CONTEXT = new ConfluenceBandanaContext(null);

    private final String spaceKey;

    public ConfluenceBandanaContext(String spaceKey) {
        this.spaceKey = spaceKey;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ConfluenceBandanaContext && Objects.equals(spaceKey, ((ConfluenceBandanaContext) o).spaceKey);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(spaceKey);
    }
}
