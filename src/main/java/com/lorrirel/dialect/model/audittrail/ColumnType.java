package com.lorrirel.dialect.model.audittrail;

import com.lorrirel.dialect.model.DDLColumn;

import java.util.List;

/**
 * The SQL type of a column, as recorded in the audit trail. Mutable holder with public fields.
 */
public class ColumnType {
    public DDLColumn.DataType type;
    public Integer length;
    public List<DDLColumn.Option> options;

    public ColumnType(DDLColumn.DataType type, Integer length, List<DDLColumn.Option> options) {
        this.type = type;
        this.length = length;
        this.options = options;
    }
}
