package com.lorrirel.core.renderer2;

import com.lorrirel.spi.SpiUtils;

public class IdRenderer extends IntegerRenderer
{
    public IdRenderer(SpiUtils spiUtils)
    {
        super(spiUtils);
    }

    @Override
    public String getKey()
    {
        return "id";
    }

    /**
     * In the first column, any positive integer score becomes 50; that includes the 1 given to
     * NUMERIC, DECIMAL and DOUBLE. Elsewhere, integer types drop from 5 to 2, so IntegerRenderer
     * wins them.
     */
    @Override
    public int likes(int columnIndex, int type, String columnName)
    {
        int likability = super.likes(columnIndex, type, columnName);

        if (columnIndex == 0 && likability > 0)
        {
            return 50; // Top-priority! If the first column contains an integer, it's an ID column for real.
        }
        if (likability == 5)
        {
            // In the general case, be careful with ids... Especially if they're rendered as numbers
            return 2;
        }
        else
        {
            return likability;
        }
    }
}
