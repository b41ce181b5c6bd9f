/*
 * Reference to one column's value. Its type and existence are looked up through the table
 * accessor. redeem writes either the formatted column name or, when a row ID is given, the
 * accessor's expression that reads that column from that row.
 */
package com.lorrirel.core.formulas.rv;

import com.lorrirel.core.formulas.AbstractTableAccessor;
import com.lorrirel.core.formulas.ColumnIdentifier;

public class RVCellRef extends AbstractRVWithSubquery
{
    /**
     * The same ColumnIdentifier object is also passed to the superclass, so table names and
     * aliases set there are seen here.
     */
    final ColumnIdentifier columnName;
    final Long rowId; // if specified, the value is read from the row with this ID.

    public RVCellRef(AbstractTableAccessor tableAccessor, String text, ColumnIdentifier columnName, Long rowId)
    {
        super(text, tableAccessor, columnName);
        this.columnName = columnName;
        this.rowId = rowId;
    }

    @Override
    public void setContext(ColumnIdentifier column)
    {
        // Hands the context column to the identifier, which may fill in its table name and alias
        // from it.
        columnName.suggestTableNameAndAlias(column);
    }

    /** Identifies the type of value that will be returned by the ReturnValue */
    @Override
    public ReturnValue.ReturnType getType()
    {
        return tableAccessor.getColumnType(columnName);
    }

    /** Returns null if the ReturnValue is correct, an error otherwise */
    @Override
    public String getError()
    {
        if (!tableAccessor.exists(columnName))
        {
            StringBuilder sb = new StringBuilder();
            sb.append("The column ");
            // The name shows as table|alias.col, table.col or just col, with ? written when the
            // column name is missing.
            if (columnName.tableAlias != null)
                sb.append(columnName.tableName).append('|').append(columnName.tableAlias).append('.');
            else if (columnName.tableName != null)
                sb.append(columnName.tableName).append('.');
            if (columnName.colName != null)
                sb.append(columnName.colName);
            else
                sb.append("?");
            sb.append(" doesn't exist");
            return sb.toString();
        }
        return null;
    }

    @Override
    public StringBuilder redeem(StringBuilder sb)
    {
        if (rowId != null)
        {
            sb.append(tableAccessor.getRowByIdDialect(columnName, rowId));
        }
        else
        {
            sb.append(tableAccessor.getFormattedColumnName(columnName));
        }
        return sb;
    }

    public ColumnIdentifier getColumnName()
    {
        return columnName;
    }
}
