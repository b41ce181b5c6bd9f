/*
 * Parenthesised expression: type, error and context pass straight to the inner value, and the only
 * change is the brackets around its SQL.
 */
package com.lorrirel.core.formulas.rv;

import com.lorrirel.core.formulas.ColumnIdentifier;

public class RVParen extends ReturnValue
{
    final ReturnValue delegate;

    public RVParen(String text, ReturnValue delegate)
    {
        super(text);
        this.delegate = delegate;
    }

    @Override
    public void setContext(ColumnIdentifier column)
    {
        this.delegate.setContext(column);
    }

    @Override
    public ReturnType getType()
    {
        return delegate.getType();
    }

    @Override
    public String getError()
    {
        return delegate.getError();
    }

    @Override
    public StringBuilder redeem(StringBuilder sb)
    {
        // The brackets keep the inner expression grouped when it sits inside a larger SQL
        // expression.
        sb.append("(");
        delegate.redeem(sb);
        sb.append(")");
        return sb;
    }
}
