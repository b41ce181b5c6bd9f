/*
 * Renderer keyed "numeric" for decimal data. It reads values through BigDecimal into text and
 * writes text back as an unrounded BigDecimal. CurrencyRenderer builds on its scoring.
 */
package com.lorrirel.core.renderer2;

import com.lorrirel.spi.SpiUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.commons.lang3.StringUtils;

public class NumericRenderer extends BasicRenderer
{
    public NumericRenderer(SpiUtils spiUtils)
    {
        super(spiUtils);
    }

    @Override
    public String getKey()
    {
        return "numeric";
    }

    @Override
    public int likes(int columnIndex, int type, String columnName)
    {
        // Scores 5 for DECIMAL, DOUBLE and NUMERIC and 1 for the integer types, mirroring
        // IntegerRenderer. Every other type gets -1.
        if (type == Types.DECIMAL || type == Types.DOUBLE || type == Types.NUMERIC)
        {
            return 5;
        }
        else if (type == Types.BIGINT || type == Types.TINYINT ||
                 type == Types.INTEGER || type == Types.SMALLINT)
        {
            // Otherwise if it's an integer type, return 1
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
            // Unlike IntegerRenderer, a read failure gives null with no marker and no log.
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
            // Keeps the written scale, so "1.50" stays 1.50 and "1e3" is accepted. Non-numeric
            // text throws NumberFormatException.
            return new BigDecimal(rawValue);
        }
    }

}
