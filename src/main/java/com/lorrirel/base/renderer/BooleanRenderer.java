package com.lorrirel.base.renderer;

import com.lorrirel.base.deprecated.FormatDetailsKey;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;

/**
 * A renderer for the body cells of a table.
 */
public class BooleanRenderer extends AbstractCellRenderer {

    @Override
    public Object readFromResultSet(final ResultSet rs, final int columnIndex) throws SQLException {
        // JDBC reads SQL NULL as false, so wasNull tells it apart and hands on null.
        boolean value = rs.getBoolean(columnIndex);
        return rs.wasNull() ? null : value;
    }

    @Override
    public String getKey() {
        return "boolean-renderer";
    }

    @Override
    public int likes(int type, String columnName) {
        // Score 5 beats the read-only default's 2 for BIT.
        return (Types.BIT==type || Types.BOOLEAN==type)?5:-1;
    }

    @Override
    public String getRenderedHtmlContents(final Object value, final Map<FormatDetailsKey, String> formatDetails) {
        return toHtmlFromValue(value);
    }
}
