package com.lorrirel.base.renderer;

import com.lorrirel.base.deprecated.FormatDetailsKey;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

/**
 * A renderer for columns that are not displayed: it writes no cell at all.
 */
public class HiddenColumnRenderer extends AbstractRenderer {

    @Override
    public String getKey() {
        return "hidden-column-renderer";
    }

    @Override
    public int likes(int type, String columnName) {
        // Score 0: chosen by score only when no other renderer scores above 0; POSITION columns
        // get it by name.
        return 0;
    }

    @Override
    public Object readFromResultSet(final ResultSet rs, final int columnIndex) throws SQLException {
        return null; // hidden column is not displayed, no need to pass the value
    }

    /**
     * Always null, matching readFromResultSet.
     */
    public Object readWithoutResultSet() {
        return null;
    }

    /**
     * @return an empty string, the column is not displayed.
     */
    @Override
    public String getRenderedHtml(final Object value, final Map<FormatDetailsKey, String> localFormatDetails, final Map<FormatDetailsKey, String> consolidatedFormatDetails) {
        return "";
    }

    /**
     * Return a specific renderer for the header.
     */
    @Override
    public Renderer getHeaderRenderer() {
        // Returning itself makes the header write nothing too, so header and body column counts
        // stay equal.
        return this;
    }

    /**
     * @return an empty string, the column is not displayed.
     */
    @Override
    public String getBottomRenderedHtml(final Object value, final Map<FormatDetailsKey, String> localFormatDetails, final Map<FormatDetailsKey, String> consolidatedFormatDetails) {
        return "";
    }

}
