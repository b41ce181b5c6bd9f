/*
 * IdRenderer variant exposed under the public KEY constant so other code can refer to it by name.
 * Its values are handled by IntegerRenderer, and it relies on IdRenderer's scoring.
 */
package com.lorrirel.core.renderer2;

import com.lorrirel.spi.SpiUtils;

public class JointIdRenderer extends IdRenderer
{
    public static final String KEY = "joint-id";

    public JointIdRenderer(SpiUtils spiUtils)
    {
        super(spiUtils);
    }

    @Override
    public String getKey()
    {
        return KEY;
    }

    @Override
    public int likes(int columnIndex, int type, String columnName)
    {
        int likability = super.likes(columnIndex, type, columnName);
        if (likability == 5)
        {
            return 2;
        }
        else
        {
            return likability;
        }
    }
}
