/*
 * An immutable value for one audited change: the operation, the table, column and row it touched,
 * a Stamp, the column's data type, and the values before and after as text. The eight-argument
 * constructor builds a new change and delegates with a null id. The nine-argument one carries the
 * id of an item read back from the database.
 */
package com.lorrirel.dialect.model.audittrail;

import com.lorrirel.dialect.model.DDLColumn;

import java.io.Serializable;

/**
 * One recorded change. The id is null until the item is read back from the database.
 */
public class AuditTrailItem implements Serializable {
    private final Integer id;
    private final OperationType operation;
    private final String tableName;
    private final String columnName;
    private final Integer rowId;
    private final Stamp stamp;
    private final DDLColumn.DataType dataType;
    /**
     * The old and new values are kept as text whatever the column type, next to dataType, which
     * records that type.
     */
    private final String oldValue;
    private final String newValue;

    public AuditTrailItem(OperationType operation, String tableName, String columnName, Integer rowId, Stamp stamp, DDLColumn.DataType dataType, String oldValue, String newValue) {
        this(null, operation, tableName, columnName, rowId, stamp, dataType, oldValue, newValue);
    }

    public AuditTrailItem(Integer id, OperationType operation, String tableName, String columnName, Integer rowId, Stamp stamp, DDLColumn.DataType dataType, String oldValue, String newValue) {
        this.id = id;
        this.operation = operation;
        this.tableName = tableName;
        this.columnName = columnName;
        this.rowId = rowId;
        this.stamp = stamp;
        this.dataType = dataType;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public Integer getId() {
        return id;
    }

    public OperationType getOperation() {
        return operation;
    }

    public String getTableName() {
        return tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    public Integer getRowId() {
        return rowId;
    }

    public Stamp getStamp() {
        return stamp;
    }

    public DDLColumn.DataType getDataType() {
        return dataType;
    }

    public String getOldValue() {
        return oldValue;
    }

    public String getNewValue() {
        return newValue;
    }
}
