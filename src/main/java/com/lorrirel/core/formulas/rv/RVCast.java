/*
 * Wraps an operand so that it reports a fixed target type and, in SQL, converts it with CAST
 * unless the operand already has that type.
 */
package com.lorrirel.core.formulas.rv;

import com.lorrirel.core.formulas.ColumnIdentifier;

public class RVCast extends ReturnValue
{
    final ReturnValue.ReturnType expectedType;
    final ReturnValue delegate;
    public RVCast(String text, ReturnValue delegate, ReturnValue.ReturnType expectedType)
    {
        super(text);
        this.delegate = delegate;
        this.expectedType = expectedType;
    }

    @Override
    public void setContext(ColumnIdentifier column)
    {
        this.delegate.setContext(column);
    }

    @Override
    public ReturnType getType()
    {
        return expectedType;
    }

    @Override
    public String getError()
    {
        // A cast to NONE or to NUMBER always yields an error, so number conversion is rejected
        // here and the user is pointed to VALUE(); other targets pass.
        switch (expectedType)
        {
            case NONE:
                return "The expression '" + delegate.getText() + "' can't be cast into an unknown type";
            case NUMBER:
                return "'" + delegate.getText() + "' can' be case to a number. Use VALUE().";
        }
        return null;
    }

    @Override
    public StringBuilder redeem(StringBuilder sb)
    {
        // No CAST is written when the operand already has the target type, nor for ANY. Example:
        // the NUMBER 3 cast to STRING is written as CAST(3 AS TEXT).
        if (expectedType == delegate.getType())
            return delegate.redeem(sb);

        String castName = null;
        switch (expectedType)
        {
            case NUMBER:
                castName = "NUMERIC";
                break;
            case ANY:
                return delegate.redeem(sb);
            case BOOLEAN:
                castName = "BOOLEAN";
                break;
            case DATE:
                castName = "DATE";
                break;
            case STRING:
                castName = "TEXT";
                break;
        }
        sb.append("CAST(");
        delegate.redeem(sb);
        sb.append(" AS ");
        sb.append(castName);
        sb.append(")");
        return sb;
    }
}
