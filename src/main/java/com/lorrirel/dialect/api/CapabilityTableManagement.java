/*
 * Declares table-level structure changes: reading a definition, and creating, renaming, copying,
 * checking and dropping tables, and adding, dropping, renaming, retyping, moving and relabelling
 * columns. Each method takes the connection wrapper first and works on DDLTable and DDLColumn
 * models. The column changes receive both the original and the new column so an implementation can
 * compare them.
 */
package com.lorrirel.dialect.api;

import com.lorrirel.dialect.model.DDLColumn;
import com.lorrirel.dialect.model.DDLTable;

public interface CapabilityTableManagement {
    DDLTable readTableDefinition(JdbcWrapper jdbc, String name, boolean includeDeletedColumns);

    void createTable(JdbcWrapper jdbc, DDLTable table);

    void renameTable(JdbcWrapper jdbc, String original, String newName);

    void duplicateTable(JdbcWrapper jdbc, String copyOf, DDLTable newTable);

    boolean hasTable(JdbcWrapper jdbc, String table);

    void dropTable(JdbcWrapper jdbc, DDLTable table, boolean ifExists, DDLDialect.DropBehaviour behaviour);

    void updateTableMetadata(JdbcWrapper jdbc, DDLTable result);

    void addColumn(JdbcWrapper jdbc, DDLTable table, DDLColumn column, DDLColumn beforeColumn);

    void dropColumn(JdbcWrapper jdbc, DDLTable table, DDLColumn column, DDLDialect.DropBehaviour behaviour);

    void renameColumn(JdbcWrapper jdbc, DDLTable table, DDLColumn originalColumn, DDLColumn newColumn);

    // Changes the type, is nullable, size, constraints, ...
    void changeColumnType(JdbcWrapper jdbc, DDLTable definition, DDLColumn originalColumn, DDLColumn newColumn);

    /**
     * Unlike the other column methods, this one identifies columns by name rather than by
     * DDLColumn.
     */
    void moveColumn(JdbcWrapper jdbc, DDLTable definition, String columnname, String before);

    void changeColumnLabelFormulaWidthAndRenderer(JdbcWrapper jdbc, DDLTable definition, DDLColumn originalColumn, DDLColumn column);

    void changeColumnFormats(JdbcWrapper jdbc, DDLTable definition, DDLColumn originalColumn, DDLColumn column);
}
