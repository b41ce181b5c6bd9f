/*
 * Renderer keyed "integer". It reads values through BigDecimal into text and rounds text to a
 * whole number when writing. It scores integer SQL types highest and decimal types low.
 */
package com.lorrirel.core.renderer2;

import com.lorrirel.spi.SpiUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.commons.lang3.StringUtils;

public class IntegerRenderer extends BasicRenderer
{
    public IntegerRenderer(SpiUtils spiUtils)
    {
        super(spiUtils);
    }

    @Override
    public String getKey()
    {
        return "integer";
    }

    @Override
    public int likes(int columnIndex, int type, String columnName)
    {
        // Scores 5 for the four integer types and 1 for NUMERIC, DECIMAL and DOUBLE. Every other
        // type gets -1, below BasicRenderer.
        if (type == Types.BIGINT || type == Types.TINYINT ||
            type == Types.INTEGER || type == Types.SMALLINT)
        {
            return 5;
        }
        else if (type == Types.NUMERIC || type == Types.DECIMAL || type == Types.DOUBLE)
        {
            return 1;
        }
        else
        {
            return -1;
        }
    }

    @Override
    public String getRawValueFromResultSet(ResultSet rs, String columnName) throws SQLException
    {
        try
        {
            BigDecimal value = rs.getBigDecimal(columnName);
            if (rs.wasNull())
            {
                return null;
            }
            else
            {
                return String.valueOf(value);
            }
        }
        catch (SQLException e)
        {
            // A read failure yields a visible marker string instead of null, so it is not mistaken
            // for an empty value.
            return "#Non-Integer";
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
            // Rounds half up to scale 0, e.g. "2.5" gives 3 and "-2.5" gives -3. Non-numeric text
            // throws NumberFormatException.
            return new BigDecimal(rawValue).setScale(0, BigDecimal.ROUND_HALF_UP);
        }
    }

}
