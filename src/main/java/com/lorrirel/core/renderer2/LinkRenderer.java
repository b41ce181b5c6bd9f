/*
 * Renderer keyed "link" that treats values as BasicRenderer does, and scores 2 for VARCHAR and
 * LONGVARCHAR, above the catch-all, and 0 otherwise.
 */
package com.lorrirel.core.renderer2;

import com.lorrirel.spi.SpiUtils;

import java.sql.Types;

public class LinkRenderer extends BasicRenderer
{
    public LinkRenderer(SpiUtils spiUtils)
    {
        super(spiUtils);
    }


    @Override
    public String getKey()
    {
        return "link";
    }

    @Override
    public int likes(int columnIndex, int type, String columnName)
    {
        // Accept VARCHAR and LONGVARCHAR
        return (type == Types.VARCHAR || type == Types.LONGVARCHAR) ? 2 : 0;
    }


}
