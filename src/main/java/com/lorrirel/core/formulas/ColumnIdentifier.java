/*
 * Mutable reference to a column as written in a formula: a fixed column name plus an optional
 * table name and table alias, which can be filled in later as the compiler resolves context.
 */
package com.lorrirel.core.formulas;

import com.google.common.base.Objects;

public class ColumnIdentifier {

    public final String colName;

    public String tableName;

    /** An alias for the table of this column */
    public String tableAlias;

    public ColumnIdentifier(String tableName, String colName) {
        this.colName = colName;
        this.tableName = tableName;
    }

    /**
     * Copies table and alias from another reference, giving a sibling column of the same table
     * instance; the dialect accessor uses this to reach a table's ID column.
     */
    public ColumnIdentifier(ColumnIdentifier otherColumn, String colName) {
        this(otherColumn.tableName, colName);
        setTableAlias(otherColumn.tableAlias);
    }

    public ColumnIdentifier setTableName(String tableName) {
        // The table name can be set only once; a second call throws, even with the same value.
        if (this.tableName != null) {
            throw new IllegalStateException("Can't set " + this.tableName + " to " + tableName);
        }
        this.tableName = tableName;
        return this;
    }

    public ColumnIdentifier setTableAlias(String tableAlias) {
        this.tableAlias = tableAlias;
        return this;
    }

    @Override public String toString() {
        final StringBuilder sb = new StringBuilder("ColumnIdentifier[");
        // An unknown table prints as ?, e.g. ColumnIdentifier[?.price] or
        // ColumnIdentifier[orders(o).price].
        sb.append(tableName == null ? "?" : tableName);
        sb.append(tableAlias == null ? "" : "(" + tableAlias + ")");
        sb.append(".").append(colName);
        sb.append(']');
        return sb.toString();
    }

    public void suggestTableNameAndAlias(ColumnIdentifier column) {
        // Adopts the other column's table and alias when this one has no table yet, or when it
        // names the same table without an alias; a reference with its own alias on a known table,
        // or with a different table, keeps its values. For example ?.price given orders(o).total
        // becomes orders(o).price.
        if (tableName == null || (Objects.equal(tableName, column.tableName) && tableAlias == null)) {
            tableName = column.tableName;
            tableAlias = column.tableAlias;
        }
    }
}
