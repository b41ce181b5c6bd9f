package com.lorrirel.core.formulas.rv;

import com.lorrirel.core.formulas.AbstractTableAccessor;
import com.lorrirel.core.formulas.ColumnIdentifier;

/**
 * Base for values that read a column through a sub-query; the column needs a table alias before
 * the sub-query is written.
 */
public abstract class AbstractRVWithSubquery extends ReturnValue
{
    final ColumnIdentifier columnName;
    protected AbstractTableAccessor tableAccessor;

    public AbstractRVWithSubquery(String text, AbstractTableAccessor tableAccessor, ColumnIdentifier columnName)
    {
        super(text);
        this.tableAccessor = tableAccessor;
        this.columnName = columnName;
    }

    /** Add an alias to the table name in the column (for generating the subquery) */
    public void createAliasForTableNames()
    {
        {
            // An alias that is already set is kept. Otherwise the table, falling back to the
            // current table, gets a fresh alias from the accessor.
            if (columnName.tableAlias == null)
            {
                if (columnName.tableName == null)
                {   // if the column name provides no other indication, use the current table
                    columnName.setTableName(tableAccessor.getCurrentTable());
                }
                columnName.setTableAlias(tableAccessor.getNewAlias(null, columnName.tableName));
            }
        }
    }
}
