/*
 * String literal of type STRING that never reports an error; redeem writes it quoted by the table
 * accessor, while getString returns the unquoted value.
 */
package com.lorrirel.core.formulas.rv;

import com.lorrirel.core.formulas.AbstractTableAccessor;

public class RVString extends ReturnValue
{
    private AbstractTableAccessor tableAccessor;
    final String string;
    public RVString(AbstractTableAccessor tableAccessor, String text, String string)
    {
        super(text);
        this.tableAccessor = tableAccessor;
        this.string = string;
    }

    @Override
    public ReturnType getType()
    {
        return ReturnType.STRING;
    }

    @Override
    public String getError()
    {
        return null;
    }

    @Override
    public StringBuilder redeem(StringBuilder sb)
    {
        return sb.append(tableAccessor.quoteString(string));
    }

    public String getString()
    {
        return string;
    }
}
