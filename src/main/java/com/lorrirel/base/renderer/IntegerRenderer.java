package com.lorrirel.base.renderer;

import com.google.common.collect.Lists;
import com.lorrirel.base.deprecated.FormatDetailsKey;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;
import java.util.Map;

/**
 * A renderer for the body cells of a table.
 */
public class IntegerRenderer extends AbstractCellRenderer {

    @Override
    public Object readFromResultSet(final ResultSet rs, final int columnIndex) throws SQLException {
        // getLong reads SQL NULL as 0, so wasNull tells it apart and hands on null.
        long value = rs.getLong(columnIndex);
        return rs.wasNull() ? null : value;
    }

    @Override
    public String getKey() {
        return "integer-renderer";
    }

    private static final List<Integer> likes = Lists.newArrayList(new Integer[] {
            Types.INTEGER,
            Types.TINYINT,
            Types.SMALLINT,
            Types.BIGINT
    });

    @Override
    public int likes(int type, String columnName) {
        // Score 5 outranks ReadOnlyDefaultRenderer's 2 and IDRenderer's 1 for these types.
        return likes.contains(type)?5:-1;
    }

    @Override
    public String getRenderedHtmlContents(final Object value, final Map<FormatDetailsKey, String> formatDetails) {
        return toHtmlFromValue(value);
    }
}
