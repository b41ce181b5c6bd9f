/*
 * Renderer keyed "confluencecontent" that treats values exactly as BasicRenderer does.
 */
package com.lorrirel.core.renderer2;

import com.lorrirel.spi.SpiUtils;

import java.sql.Types;

public class ConfluencePageRenderer extends BasicRenderer
{

    public ConfluencePageRenderer(SpiUtils spiUtils)
    {
        super(spiUtils);
    }

    @Override
    public String getKey()
    {
        return "confluencecontent";
    }

    /**
     * Scores 1 for VARCHAR and LONGVARCHAR, the same as BasicRenderer's catch-all, and 0 for other
     * types.
     */
    @Override
    public int likes(int columnIndex, int type, String columnName)
    {
        // Accept VARCHAR and LONGVARCHAR
        return (type == Types.VARCHAR || type == Types.LONGVARCHAR) ? 1 : 0;
    }
}
