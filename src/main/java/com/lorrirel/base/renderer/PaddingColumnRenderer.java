package com.lorrirel.base.renderer;

import com.lorrirel.base.deprecated.FormatDetailsKey;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

/**
 * A renderer that returns an empty <td>. This is useful when a header needs colspan or rowspan but the real value has
 *  a different coverage, and the missing value needs to be padded.
 *
 */
public class PaddingColumnRenderer extends AbstractRenderer {

    public static final String KEY = "padding-column-renderer";

    @Override
    public String getKey() {
        return KEY;
    }

    @Override
    public int likes(int type, String columnName) {
        // Score 0 keeps it below every renderer that scores 1 or more.
        return 0;
    }

    @Override
    public Object readFromResultSet(final ResultSet rs, final int columnIndex) throws SQLException {
        return null; // padding column has no value to read
    }

    /**
     * @return an empty padding <td>.
     */
    @Override
    public String getRenderedHtml(final Object value, final Map<FormatDetailsKey, String> localFormatDetails, final Map<FormatDetailsKey, String> consolidatedFormatDetails) {
        // The value and details are ignored, so every row gets the same blank cell.
        return "<td class=\"group-by-padding\">&nbsp;</td>";
    }

    /**
     * Return a specific renderer for the header.
     */
    @Override
    public Renderer getHeaderRenderer() {
        // Returning itself puts a blank <td> in the header row as well.
        return this;
    }

    /**
     * @return an empty string, no bottom cell is written.
     */
    @Override
    public String getBottomRenderedHtml(final Object value, final Map<FormatDetailsKey, String> localFormatDetails, final Map<FormatDetailsKey, String> consolidatedFormatDetails) {
        // Unlike the default blank bottom cell, nothing is written here.
        return "";
    }
}
