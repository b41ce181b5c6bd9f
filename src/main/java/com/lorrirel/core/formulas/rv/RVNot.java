/*
 * Logical negation: it reports BOOLEAN whatever its operand is, and writes NOT before the
 * operand's SQL.
 */
package com.lorrirel.core.formulas.rv;

import com.lorrirel.core.formulas.ColumnIdentifier;

public class RVNot extends ReturnValue
{
    final ReturnValue delegate;

    public RVNot(String text, ReturnValue delegate)
    {
        super(text);
        this.delegate = delegate;
    }

    @Override
    public void setContext(ColumnIdentifier column)
    {
        delegate.setContext(column);
    }

    @Override
    public ReturnType getType()
    {
        // The type is fixed even for a non-boolean operand; that mismatch is reported only by
        // getError.
        return ReturnType.BOOLEAN;
    }

    @Override
    public String getError()
    {
        // The operand's own error comes first. An ANY operand passes, because ANY.is(BOOLEAN) is true.
        if (delegate.getError() != null)
            return delegate.getError();
        if (!delegate.getType().is(ReturnType.BOOLEAN))
            return "NOT must be used with a conditional value in " + getText();
        return null;
    }

    @Override
    public StringBuilder redeem(StringBuilder sb)
    {
        // No parentheses are added here; the operand's own output is written as it is.
        sb.append("NOT ");
        delegate.redeem(sb);
        return sb;
    }
}
