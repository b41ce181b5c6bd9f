/*
 * Function call node that asks the table accessor to resolve the function name and arguments into
 * another ReturnValue, then delegates type, error and SQL output to that result.
 */
package com.lorrirel.core.formulas.rv;

import com.lorrirel.core.formulas.AbstractTableAccessor;

import java.util.List;

public class RVFunctionCall extends ReturnValue
{
    private final AbstractTableAccessor tableAccessor;
    final String functionName;
    final List<ReturnValue> arguments;
    ReturnValue functionResult;

    public RVFunctionCall(String text, AbstractTableAccessor accessor, String functionName, List<ReturnValue> arguments)
    {
        super(text);
        tableAccessor = accessor;
        this.functionName = functionName;
        this.arguments = arguments;
    }

    private void init()
    {
        // The result is looked up on first use and kept, so call runs at most once per node,
        // whatever order getType, getError and redeem are called in.
        if (functionResult == null)
            functionResult = tableAccessor.call(functionName, arguments);
    }

    @Override
    public ReturnType getType()
    {
        init();
        return functionResult.getType();
    }

    @Override
    public String getError()
    {
        init();
        return functionResult.getError();
    }

    @Override
    public StringBuilder redeem(StringBuilder sb)
    {
        init();
        return functionResult.redeem(sb);
    }
}
