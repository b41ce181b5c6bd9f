/*
 * Renderer keyed "boolean" for BOOLEAN and BIT columns. It reads values as "true", "false" or
 * null, and maps a fixed set of spellings to Boolean for writing. Serialisation and HTML output
 * are inherited from BasicRenderer.
 */
package com.lorrirel.core.renderer2;

import com.lorrirel.spi.SpiUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BooleanRenderer extends BasicRenderer
{
    /**
     * Its own logger, so read failures are reported under this class rather than BasicRenderer.
     */
    private static final Logger log = LoggerFactory.getLogger(BooleanRenderer.class);

    public BooleanRenderer(SpiUtils spiUtils)
    {
        super(spiUtils);
    }

    @Override
    public String getKey()
    {
        return "boolean";
    }

    @Override
    public int likes(int columnIndex, int type, String columnName)
    {
        // Scores 2 for BOOLEAN and BIT, above BasicRenderer's 1, and 0 for every other type.
        return type == Types.BOOLEAN || type == Types.BIT ? 2 : 0;
    }

    /**
     * wasNull must be checked after getBoolean, because a NULL reads as false. Errors are logged
     * and give null, as in the parent.
     */
    @Override
    public String getRawValueFromResultSet(ResultSet rs, String columnName) throws SQLException
    {
        try
        {
            boolean value = rs.getBoolean(columnName);
            return rs.wasNull() ? null : value ? "true" : "false";
        }
        catch (SQLException e)
        {
            log.info("Error while reading boolean value from column " + columnName, e);
            return null;
        }
    }

    /**
     * Matching ignores case but not surrounding spaces. For example, "YES" gives true, "0" gives
     * false, " yes" (not blank, but not an exact match) gives null, and "maybe" gives null. A null
     * result stores SQL NULL rather than false.
     */
    @Override
    public Object getSqlValue(String rawValue)
    {
        // Parse a boolean from common spellings; anything else is null
        if (StringUtils.isBlank(rawValue))
        {
            return null;
        }
        else if (rawValue.equalsIgnoreCase("true") ||
                 rawValue.equalsIgnoreCase("t") ||
                 rawValue.equalsIgnoreCase("y") ||
                 rawValue.equalsIgnoreCase("yes") ||
                 rawValue.equalsIgnoreCase("ep") ||
                 rawValue.equalsIgnoreCase("oui") ||
                 rawValue.equalsIgnoreCase("ouiii") ||
                 rawValue.equalsIgnoreCase("1"))
        {
            return true;
        }
        else if (rawValue.equalsIgnoreCase("false") ||
                 rawValue.equalsIgnoreCase("f") ||
                 rawValue.equalsIgnoreCase("n") ||
                 rawValue.equalsIgnoreCase("no") ||
                 rawValue.equalsIgnoreCase("nope") ||
                 rawValue.equalsIgnoreCase("nah") ||
                 rawValue.equalsIgnoreCase("nan") ||
                 rawValue.equalsIgnoreCase("non") ||
                 rawValue.equalsIgnoreCase("0"))
        {
            return false;
        }

        return null;
    }

}
