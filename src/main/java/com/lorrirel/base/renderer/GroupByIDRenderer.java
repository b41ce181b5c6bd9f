package com.lorrirel.base.renderer;

import com.lorrirel.base.deprecated.FormatDetailsKey;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;

/**
 * A renderer for the body cells of a table. Not for headers nor first/last cells that do not contain
 * user data.
 */
public class GroupByIDRenderer extends AbstractRenderer {

    public static final String KEY = "group-by-id-renderer";

    @Override
    public Object readFromResultSet(final ResultSet rs, final int columnIndex) throws SQLException {
        return null; // no need to read the value of the group by field
    }

    /**
     * Arguments are ignored; the value is always null.
     */
    public Object readWithoutResultSet(Long id, Long position) {
        return null;
    }

    @Override
    public String getKey() {
        return KEY;
    }

    /**
     * Looks at the column type only. Return 1 only if the column is an INTEGER.
     */
    @Override
    public int likes(final int type, final String columnName) {
        // Same score as IDRenderer and UnknownTypeRenderer, so for INTEGER columns it never
        // outranks IntegerRenderer's 5.
        return Types.INTEGER==type?1:-1;
    }

    /**
     * This method adds a <th> without title.
     * This <th> is like the empty <th> from the IDRenderer, with a different class.
     */
    @Override
    public final String getRenderedHtml(final Object value, final Map<FormatDetailsKey, String> localFormatDetails, final Map<FormatDetailsKey, String> consolidatedFormatDetails) {
        // The value and the consolidated details are unused, so a null value is fine.
        return String.format("<th class=\"group-by-id-column\"  %s >&nbsp;</th>", getFormatDetailsAttributes(localFormatDetails));
    }

    /**
     * Return a specific renderer for the header.
     */
    @Override
    public Renderer getHeaderRenderer() {
        // The header falls back to this key for its renderer-key attribute.
        return new HeaderRenderer(KEY);
    }


}
