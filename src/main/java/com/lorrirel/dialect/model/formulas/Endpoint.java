/*
 * Immutable value naming one cell of a table, or a whole column or row when an ID part is null,
 * optionally with the formula attached. Equality and hashing use all four fields through Guava's
 * null-tolerant Objects helpers, so null parts compare equal to each other.
 */
package com.lorrirel.dialect.model.formulas;

import com.google.common.base.Objects;

import java.io.Serializable;

/**
 * A cell (or, with a null row, a whole column; with a null column, a whole row) of a table, and
 * the formula attached to it, if any.
 */
public class Endpoint implements Serializable {
    private final String tableName;
    private final String columnName;
    private final Long rowId;
    private final String formula;

    public Endpoint(String tableName, String columnName, Long rowId) {
        this(tableName, columnName, rowId, null);
    }

    public Endpoint(String tableName, String columnName, Long rowId, String formula) {
        this.tableName = tableName;
        this.columnName = columnName;
        this.rowId = rowId;
        this.formula = formula;
    }

    public String getTableName() {
        return tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    public Long getRowId() {
        return rowId;
    }

    public String getFormula() {
        return formula;
    }

    /**
     * The formula takes part in equality, so the same cell with and without a formula gives two
     * unequal values; build it with the three-argument constructor to compare by position alone.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Endpoint)) {
            return false;
        }
        Endpoint other = (Endpoint) o;
        return Objects.equal(tableName, other.tableName) && Objects.equal(columnName, other.columnName)
                && Objects.equal(rowId, other.rowId) && Objects.equal(formula, other.formula);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(tableName, columnName, rowId, formula);
    }

    /**
     * Leaves the formula out, and a null part prints as "null": table T, no column, row 5 gives
     * "T.null#5".
     */
    @Override
    public String toString() {
        return tableName + "." + columnName + "#" + rowId;
    }
}
