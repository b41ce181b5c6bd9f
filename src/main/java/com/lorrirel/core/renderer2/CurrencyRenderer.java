/*
 * Renderer keyed "currency" that reads and writes values exactly as NumericRenderer does,
 * differing only in scoring.
 */
package com.lorrirel.core.renderer2;

import com.lorrirel.spi.SpiUtils;

import java.sql.Types;

public class CurrencyRenderer extends NumericRenderer {
    public CurrencyRenderer(SpiUtils spiUtils) {
        super(spiUtils);
    }

    @Override
    public String getKey() {
        return "currency";
    }

    @Override
    public int likes(int columnIndex, int type, String columnName)
        {
        // DECIMAL and NUMERIC score 4, one below NumericRenderer's 5. DOUBLE keeps the parent's 5,
        // and integer types keep 1.
        int likes = super.likes(columnIndex, type, columnName);
        if ( type == Types.DECIMAL ||
             type == Types.NUMERIC ) {
            return 4;
            }
        return likes;
    }
}
