package com.lorrirel.base.renderer;

import com.lorrirel.base.deprecated.FormatDetailsKey;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

/**
 * A renderer for the body cells of a table.
 */
public class UnknownTypeRenderer extends AbstractCellRenderer {

    @Override
    public Object readFromResultSet(final ResultSet rs, final int columnIndex) throws SQLException {
        try {
            return rs.getString(columnIndex);
        }
        catch (SQLException ex) {
            return null;
        }
    }

    @Override
    public String getKey() {
        return "unknown-type-renderer";
    }

    /**
     * Score 1 for every type; it ties with IDRenderer and GroupByIDRenderer on INTEGER.
     */
    @Override
    public int likes(int type, String columnName) {
        // this renderer is that much of a last resort that it does not even look at the type of field.
        return 1;
    }

    @Override
    public String getRenderedHtmlContents(final Object value, final Map<FormatDetailsKey, String> formatDetails) {
        // the value could not be read: simply displays a "?"
        return value!=null?toHtmlFromValue(value):"<span class=\"not-a-value\">?</span>";
    }
}
