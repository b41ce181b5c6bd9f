package com.lorrirel.core.formulas.rv;

import com.lorrirel.core.formulas.AbstractTableAccessor;
import com.lorrirel.core.formulas.ColumnIdentifier;

/** Specific to conditions
 * ID of the table where we add a column == column from another table given as a parameter.
 * Example:
 *   UserCode field = ID user.userCode
 */
public class RVConditionColumn extends RVBilateral
{
    private AbstractTableAccessor tableAccessor;

    /**
     * Builds "ID of the column's table = column". The left ID cell is what RVRangeRef hands the
     * context to.
     */
    public RVConditionColumn(AbstractTableAccessor tableAccessor, String text, ColumnIdentifier columnName)
    {
        super(text,
                new RVCellRef(tableAccessor, text, new ColumnIdentifier(columnName.tableName, "ID"), null),
                Operator.EQUALS,
                new RVCellRef(tableAccessor, text, columnName, null));

        this.tableAccessor = tableAccessor;
    }
}
