/*
 * Reads a text column as a String and writes it HTML-escaped inside the data cell that the parent
 * class builds.
 */
package com.lorrirel.base.renderer;

import com.lorrirel.base.deprecated.FormatDetailsKey;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;

/**
 * A renderer for the body cells of a table.
 */
public class StringRenderer extends AbstractCellRenderer {

    @Override
    public Object readFromResultSet(final ResultSet rs, final int columnIndex) throws SQLException {
        // getString keeps SQL NULL as null, which is shown as a dash placeholder.
        return rs.getString(columnIndex);
    }


    @Override
    public String getKey() {
        return "string-renderer";
    }

    @Override
    public int likes(int type, String columnName) {
        // Scores 5 for these character types, so it outranks the read-only default, which scores
        // VARCHAR and CHAR only 2.
        switch (type) {
            case Types.VARCHAR: return 5;
            case Types.NVARCHAR: return 5;
            case Types.CHAR: return 5;
            case Types.LONGNVARCHAR: return 5;
            case Types.LONGVARCHAR: return 5;
        }
        return -1;
    }

    @Override
    public String getRenderedHtmlContents(final Object value, final Map<FormatDetailsKey, String> formatDetails) {
        return toHtmlFromValue(value);
    }
}
