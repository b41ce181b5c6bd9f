/*
 * Default, catch-all renderer keyed "as-string". It reads every column as text, passes raw text
 * unchanged as the SQL value, and HTML-encodes cells through SpiUtils. It also converts between
 * text and Java values per DDLColumn data type. The other renderers extend it and override scoring
 * and reading.
 */
package com.lorrirel.core.renderer2;

import com.lorrirel.dialect.model.DDLColumn;
import com.lorrirel.spi.SpiUtils;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang.NotImplementedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BasicRenderer implements Renderer2
{
    private static final Logger log = LoggerFactory.getLogger(BasicRenderer.class);

    private final SpiUtils spiUtils;

    public BasicRenderer(SpiUtils spiUtils)
    {
        this.spiUtils = spiUtils;
    }

    @Override
    public String getKey()
    {
        return "as-string";
    }

    @Override
    public int likes(int columnIndex, int type, String columnName)
    {
        // Scores 1 for any column, so any renderer scoring above 1 for a type is rated higher than
        // this one.
        return 1;
    }

    @Override
    public String getRawValueFromResultSet(ResultSet rs, String columnName) throws SQLException
    {
        try
        {
            return rs.getString(columnName);
        }
        catch (SQLException e)
        {
            // A read failure is logged at info and returned as null, so callers cannot tell it
            // from an SQL NULL.
            log.info("Error while reading string value from column " + columnName, e);
            return null;
        }
    }

    @Override
    public Object getSqlValue(String rawValue)
    {
        return rawValue;
    }

    @Override
    public String renderStaticHtml(String cell)
    {
        if (cell == null)
        {
            // A null cell renders as an empty marker span; any other text is HTML-encoded.
            return "<span class=\"not-a-value\"/>";
        }
        return spiUtils.htmlEncode(cell);
    }

    @Override
    public Object unserialize(DDLColumn.DataType dataType, String value) {
        if ( value == null ) {
            return null;
        }
        switch (dataType) {
            case TEXT:
            case VARCHAR:
                return value;
            case BOOLEAN:
                return Boolean.parseBoolean(value);
            case DATE:
                // Parses and re-prints the date, so the result is a normalised String rather than
                // a Date. Malformed text throws IllegalArgumentException.
                return Date.valueOf(value).toString();
            case INTEGER:
            case BIG_INTEGER:
            case NUMERIC:
            case DOUBLE:
                // All four numeric types become BigDecimal; text such as "abc" throws
                // NumberFormatException.
                return new BigDecimal(value);
            // Any other data type fails loudly instead of passing the text through.
            default: throw new NotImplementedException("Type is not implemented: "+dataType);
        }
    }

    @Override
    public String serialize(DDLColumn.DataType dataType, Object value) {
        if ( value==null ) {
            return null;
        }
        // Ignores dataType and relies on the value's toString.
        return value.toString();
    }


}
