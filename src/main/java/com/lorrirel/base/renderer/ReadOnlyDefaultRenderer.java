package com.lorrirel.base.renderer;

import com.google.common.collect.Lists;
import com.lorrirel.base.deprecated.FormatDetailsKey;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;
import java.util.Map;

/**
 * A renderer for the body cells of a table. This particular renderer is not supposed to be editable, it is just a
 * read-only data display, usually for types that are not supported by other renderers in this table.
 */
public class ReadOnlyDefaultRenderer extends AbstractCellRenderer {

    @Override
    public Object readFromResultSet(final ResultSet rs, final int columnIndex) throws SQLException {
        // Every liked type is read through getString, so the value is the driver's text form; SQL
        // NULL gives null.
        return rs.getString(columnIndex);
    }

    @Override
    public String getKey() {
        return "read-only-default-renderer";
    }

    /**
     * The sql types, from java.sql.Types, that this renderer can display.
     */
    private static final List<Integer> likes = Lists.newArrayList(new Integer[] {
            Types.BIGINT,
            Types.BIT,
            Types.CHAR,
            Types.CLOB,
            Types.DATE,
            Types.DECIMAL,
            Types.DOUBLE,
            Types.FLOAT,
            Types.INTEGER,
            Types.LONGNVARCHAR,
            Types.NCHAR,
            Types.NCLOB,
            Types.NUMERIC,
            Types.REAL,
            Types.ROWID,
            Types.REF,
            Types.ROWID,
            Types.SMALLINT,
            Types.SQLXML,
            Types.TIME,
            Types.TIMESTAMP,
            Types.TINYINT,
            Types.VARBINARY,
            Types.VARCHAR
    });

    @Override
    public int likes(int type, String columnName) {
        // Score 2: beaten by the type-specific renderers at 5, but above UnknownTypeRenderer's 1
        // for types like DATE or DECIMAL.
        return likes.contains(type)?2:-1;
    }

    @Override
    public String getRenderedHtmlContents(final Object value, final Map<FormatDetailsKey, String> formatDetails) {
        return toHtmlFromValue(value);
    }
}
