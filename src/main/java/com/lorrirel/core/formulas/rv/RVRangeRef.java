/*
 * Column value fetched through a correlated sub-query, optionally filtered by a boolean condition,
 * and written as (SELECT column FROM table WHERE condition LIMIT 1). Before output,
 * createAliasForTableNames gives the column an alias and points the condition's left operand at
 * that same column. The left side then reads the sub-query's table while the right side keeps
 * referring to the outer row. The table accessor supplies the column's type, its formatted name
 * and the FROM clause.
 */
package com.lorrirel.core.formulas.rv;

import com.lorrirel.core.formulas.AbstractTableAccessor;
import com.lorrirel.core.formulas.ColumnIdentifier;

public class RVRangeRef extends AbstractRVWithSubquery
{
    private final ReturnValue condition;

    public RVRangeRef(AbstractTableAccessor tableAccessor, String text, ColumnIdentifier columnName, ReturnValue condition)
    {
        super(text, tableAccessor, columnName);
        this.condition = condition;
    }

    @Override
    public ReturnType getType()
    {
        return tableAccessor.getColumnType(columnName);
    }

    @Override
    public String getError()
    {
        // Checked before the column-exists test: a missing or non-boolean condition type gives a
        // message naming what it returns, plus the condition's own error when it has one. ANY
        // passes, since ANY.is(BOOLEAN) is true.
        if (condition != null && (condition.getType() == null || !condition.getType().is(ReturnType.BOOLEAN)))
        {
            String message = "The condition should return true/false: " + condition.getText() + " (returns " + condition.getType() + ")";
            String conditionError = condition.getError();
            if (conditionError != null)
                message += "\n" + conditionError;
            return message;
        }

        if (!tableAccessor.exists(columnName))
        {
            return "The column " + columnName + " doesn't exist";
        }
        if (condition != null)
        {
            String error = condition.getError();
            if (error != null)
            {
                return error;
            }
            if (!condition.getType().is(ReturnType.BOOLEAN))
            {
                return "The condition must return a boolean: " + condition.getText();
            }
        }
        return null;
    }

    @Override
    public void setContext(ColumnIdentifier column)
    {
        this.columnName.suggestTableNameAndAlias(column);
    }

    @Override
    public void createAliasForTableNames()
    {
        // The alias is set first, so the context passed to the condition's left operand already
        // carries it.
        super.createAliasForTableNames();

        /*This is very much tied with the current implementation of the condition. It would be better to call setContext recursively on all ReturnValues*/
        /*SELECT ( SELECT simple_column12
             FROM table2
             WHERE table2.simple_column12 = simple_column12
           ) AS simple_column12 FROM table2
         */
        if (condition instanceof RVBilateral)
            ((RVBilateral)condition).left.setContext(columnName);
    }

    /** Writes the correlated sub-query: (SELECT column FROM table WHERE condition LIMIT 1) */
    @Override
    public StringBuilder redeem(StringBuilder sb)
    {
        redeem(0, sb);
        redeem(1, sb);
        redeem(2, sb);
        // LIMIT 1 keeps the sub-query to one row when several rows match the condition, so it
        // yields a single value.
        sb.append(" LIMIT 1");
        redeem(3, sb);
        return sb;
    }

    public StringBuilder redeem(int partToRedeem, StringBuilder sb)
    {
        switch (partToRedeem)
        {
            case 0:
                return sb.append("(SELECT ");
            case 1:
                return sb.append(tableAccessor.getFormattedColumnName(columnName));
            case 2:
            {
                sb.append(" FROM ").append(tableAccessor.getFromClause(columnName));

                if (condition instanceof RVBilateral)
                {
                    sb.append(" WHERE ");
                    condition.redeem(sb);
                }
                else if (condition != null)
                {
                    sb.append(" WHERE ");
                    condition.redeem(sb);
                }
                return sb;
            }
            case 3:
                return sb.append(")");
        }
        // Only parts 0 to 3 exist: opening, column, FROM with optional WHERE, and the closing
        // bracket.
        throw new IllegalArgumentException("Argument " + partToRedeem + " is not expected");
    }
}
