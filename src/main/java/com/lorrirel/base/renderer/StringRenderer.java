package com.lorrirel.base.renderer;

import com.lorrirel.base.deprecated.FormatDetailsKey;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

/**
 * A renderer for the body cells of a table.
 */
public class StringRenderer extends AbstractCellRenderer {

    @Override
    public Object readFromResultSet(final ResultSet rs, final int columnIndex) throws SQLException {
        // SQL NULL stays null and renders as the dash placeholder.
        return rs.getString(columnIndex);
    }


    @Override
    public String getKey() {
        return "string-renderer";
    }

    @Override
    public int likes(int type, String columnName) {
        // Score 5 outranks ReadOnlyDefaultRenderer's 2 for VARCHAR, CHAR and LONGNVARCHAR.
        switch (type) {
            case 12: return 5; // varchar
            case -9: return 5; // nvarchar
            case 1: return 5; // char
            case -16: return 5; // longnvarchar
            case -1: return 5; // longvarchar
        }
        return -1;
    }

    @Override
    public String getRenderedHtmlContents(final Object value, final Map<FormatDetailsKey, String> formatDetails) {
        return toHtmlFromValue(value);
    }
}
