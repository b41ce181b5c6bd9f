/*
 * Renderer keyed "date" for DATE columns. It reads each value as ISO text from Date.toString and
 * parses text back into a java.sql.Date for writing.
 */
package com.lorrirel.core.renderer2;

import com.lorrirel.spi.SpiUtils;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.commons.lang.StringUtils;

public class DateRenderer extends BasicRenderer
{

    public DateRenderer(SpiUtils spiUtils)
    {
        super(spiUtils);
    }

    @Override
    public String getKey()
    {
        return "date";
    }

    @Override
    public int likes(int columnIndex, int type, String columnName)
    {
        // Scores -1 for anything but DATE, so for those types it ranks below BasicRenderer's 1.
        return type == Types.DATE ? 2 : -1;
    }

    @Override
    public String getRawValueFromResultSet(ResultSet rs, String columnName) throws SQLException
    {
        try
        {
            Date result = rs.getDate(columnName);
            // wasNull is checked after getDate so that a NULL never reaches toString.
            return rs.wasNull() ? null : result.toString();
        }
        catch (SQLException e)
        {
            // Unlike the parent, a read failure is returned as null without being logged.
            return null;
        }
    }

    @Override
    public Object getSqlValue(String rawValue)
    {
        if (StringUtils.isBlank(rawValue))
        {
            return null;
        }
        else
        {
            try
            {
                return Date.valueOf(rawValue);
            }
            catch (IllegalArgumentException iae)
            {
                // The rethrown exception names the bad text and keeps the parse error as its
                // cause.
                throw new IllegalArgumentException("Couldn't parse date before saving: " + rawValue, iae);
            }
        }
    }
}
