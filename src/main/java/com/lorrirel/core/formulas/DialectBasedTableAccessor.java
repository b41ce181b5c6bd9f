/*
 * Answers the formula compiler's table and column questions for one current table, reading other
 * table definitions through a ResolvedDialect and quoting names with its dialect. Every lookup
 * goes through getTable, which caches definitions by name and maps a null name to the current
 * table. The resolving methods throw FormulaParsingException for unknown tables or columns, while
 * exists returns false instead. When a target column is given, its type sets the expected return
 * type of the formula.
 */
package com.lorrirel.core.formulas;

import com.google.api.client.util.Maps;
import com.lorrirel.core.api.exception.FormulaParsingException;
import com.lorrirel.core.formulas.rv.ReturnValue;
import com.lorrirel.dialect.api.ResolvedDialect;
import com.lorrirel.dialect.model.DDLColumn;
import com.lorrirel.dialect.model.DDLTable;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is an interface between the internals of a JDBC connection and the parsing/compilation of formulas.
 * All information about the various tables/columns necessary for formulas should pass through this class.
 * Use this class as a wrapper for JDBC/DDLTable.
 *
 */
class DialectBasedTableAccessor extends AbstractTableAccessor {

    static final Logger log = LoggerFactory.getLogger(DialectBasedTableAccessor.class.getCanonicalName());

    private FormulaManager3Impl formulaManager3;

    private final DDLTable table;
    private final ResolvedDialect jdbc;
    private final String targetColumn;

    /**
     * Built lazily on the first lookup; it holds the current table under both null and its own
     * name, plus every other table read successfully.
     */
    private Map<String, DDLTable> cacheTable;

    public DialectBasedTableAccessor(FormulaManager3Impl formulaManager3, final DDLTable table,
                                     final ResolvedDialect jdbc, String targetColumn) {
        super(formulaManager3.getFunctions());
        this.formulaManager3 = formulaManager3;
        this.table = table;
        this.jdbc = jdbc;
        this.targetColumn = targetColumn;

        this.cacheTable = null;
    }

    private DDLTable getTable(String tableName) {
        if (cacheTable == null) {
            cacheTable = Maps.newHashMap();

            // Insert default value
            cacheTable.put(null, table);
            cacheTable.put(table.getName(), table);
        }

        // A table that can't be read is not cached, so every later lookup of that name asks the
        // dialect again.
        DDLTable result = cacheTable.get(tableName);
        if (result != null) {
            return result;
        }

        // Not in cache
        result = jdbc.readTableDefinition(tableName, false);
        if (result == null) {
            return null;
        }
        cacheTable.put(tableName, result);
        return result;
    }

    private DDLColumn getColumn(ColumnIdentifier column) {
        // A null table name resolves to the current table through the null key in the cache.
        DDLTable ddlTable = getTable(column.tableName);
        if (ddlTable == null) {
            throw new FormulaParsingException("No table named " + column.tableName);
        }

        DDLColumn ddlColumn = ddlTable.getColumnByName(column.colName);
        if (ddlColumn == null) {
            throw new FormulaParsingException("No column named " + column + " in table " + ddlTable.getName());
        }
        return ddlColumn;
    }


    @Override public ReturnValue.ReturnType getColumnType(ColumnIdentifier column) {
        DDLColumn ddlColumn = getColumn(column);

        // TEXT and VARCHAR map to STRING, and INTEGER, NUMERIC and BIG_INTEGER map to NUMBER; any
        // type not listed yields NONE rather than an error.
        switch(ddlColumn.getType()) {
            case TEXT:
            case VARCHAR:
                return ReturnValue.ReturnType.STRING;

            case INTEGER:
            case NUMERIC:
            case BIG_INTEGER:
                return ReturnValue.ReturnType.NUMBER;

            case BOOLEAN:
                return ReturnValue.ReturnType.BOOLEAN;

            case DATE:
                return ReturnValue.ReturnType.DATE;

            default:
                return ReturnValue.ReturnType.NONE;
        }
    }


    @Override public boolean isSame(ReturnValue.ReturnType type) {
        // Without a target column, any result type is accepted.
        if (targetColumn == null) {
            return true;
        }

        // The target column always belongs to the current table; if it is missing, getColumn
        // throws instead of this returning false.
        ReturnValue.ReturnType expectedType = getColumnType(new ColumnIdentifier(table.getName(), targetColumn));
        return expectedType.is(type);
    }



    @Override public ReturnValue.ReturnType getExpectedReturnType() {
        // Null tells callers that no return type is expected, as the base class allows.
        if (targetColumn == null) {
            return null;
        }
        return getColumnType(new ColumnIdentifier(table.getName(), targetColumn));

    }


    /**
     * Checks that the table exists before quoting, so unknown tables fail as parse errors. An
     * unqualified column falls back to the current table.
     */
    @Override public String getFromClause(ColumnIdentifier ci) {
        DDLTable ddlTable = getTable(ci.tableName);
        if (ddlTable == null) {
            throw new FormulaParsingException("No table named " + ci.tableName);
        }
        // The check above used the null cache key, so the current table named here is the same one
        // that was checked.
        String tableName = ci.tableName != null ? ci.tableName : getCurrentTable();

        if (ci.tableAlias != null) {
            return jdbc.getDialect().quoteEntityName(tableName) + " " + jdbc.getDialect().quoteEntityName(ci.tableAlias);
        }
        return jdbc.getDialect().quoteEntityName(tableName);
    }


    @Override public String getFormattedColumnName(ColumnIdentifier column) {
        String tableName = column.tableName;
        // Unlike the base class, an unqualified column is always prefixed with the current table's
        // name.
        if (column.tableName == null) {
            tableName = getCurrentTable();

            log.debug("A column implicitly uses the current table");
        }

        DDLTable ddlTable = getTable(tableName);
        if (ddlTable == null) {
            throw new FormulaParsingException("No table named " + tableName);
        }
        // The column is checked against the table's definition before quoting; the alias is used
        // only for output, never for lookup.
        if (ddlTable.getColumnByName(column.colName) == null) {
            throw new FormulaParsingException("No column named " + column.colName);
        }
        if (column.tableAlias != null) {
            return jdbc.getDialect().quoteEntityName(column.tableAlias) + "." + jdbc.getDialect().quoteEntityName(column.colName);
        }
        return jdbc.getDialect().quoteEntityName(tableName) + "." + jdbc.getDialect().quoteEntityName(column.colName);
    }

    @Override public String getRowByIdDialect(ColumnIdentifier column, Long rowId) {
        DDLTable ddlTable = getTable(column.tableName);
        if (ddlTable == null) {
            throw new FormulaParsingException("No table named " + column.tableName);
        }
        if (ddlTable.getColumnByName(column.colName) == null) {
            throw new FormulaParsingException("No column named " + column.colName);
        }
        // For orders.total at row 7, with a dialect that wraps names in double quotes, this yields
        // (SELECT "orders"."total" FROM "orders" WHERE "orders"."ID" = 7). With alias o, the
        // select and id parts use "o" and FROM becomes "orders" "o".
        String selectClause = getFormattedColumnName(column);
        String fromClause = getFromClause(column);
        // The sibling ID column keeps the table and alias, and getFormattedColumnName throws if
        // the table has no column named ID.
        String idColumn = getFormattedColumnName(new ColumnIdentifier(column, "ID"));

        // The parentheses let the result stand as a scalar subquery inside a larger SQL
        // expression.
        return "(SELECT " + selectClause + " FROM " + fromClause
                + " WHERE " + idColumn + " = " + rowId + ")";
    }


    @Override public boolean exists(ColumnIdentifier column) {
        // Same lookups as getColumn, but a missing table or column gives false instead of an
        // exception.
        DDLTable ddlTable = getTable(column.tableName);
        if (ddlTable == null) {
            return false;
        }
        if (ddlTable.getColumnByName(column.colName) == null) {
            return false;
        }

        return true;
    }


    @Override public String quoteString(String string) {
        return jdbc.getDialect().quoteString(string);
    }

    @Override public String getCurrentTable() {
        return table.getName();
    }

    @Override protected String quoteEntityName(String name) {
        return jdbc.getDialect().quoteEntityName(name);
    }
}
