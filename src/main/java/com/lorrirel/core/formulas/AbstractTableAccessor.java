/*
 * Base for objects that tell the formula compiler about tables and columns and turn column
 * references into quoted SQL fragments. Subclasses supply type lookup, existence checks, quoting
 * and the current table. This class builds FROM and column text from those quoting hooks and hands
 * out numbered aliases. Function calls go through the shared Functions object, which is pointed at
 * this accessor before every call.
 */
package com.lorrirel.core.formulas;

import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;
import com.lorrirel.core.formulas.functions.Functions;
import com.lorrirel.core.formulas.parser.FormulasParser;
import com.lorrirel.core.formulas.rv.ReturnValue;

import java.util.List;

public abstract class  AbstractTableAccessor {
    private final Functions functions;

    /**
     * Used to disambiguate aliases. Counts how many aliases were handed out for each key,
     * so that each new alias gets the next number.
     * The key is context.entityName; the alias is entityName+n.
     */
    protected final Multiset<String> aliases = HashMultiset.create();


    public AbstractTableAccessor(Functions functions) {
        this.functions = functions;
    }

    public ReturnValue call(String functionName, List<ReturnValue> arguments) {
        // Rebinding on every call means the Functions object works with whichever accessor called
        // it last.
        functions.setTableAccessor(this);
        return functions.call(functionName, arguments);
    }

    public abstract boolean isSame(ReturnValue.ReturnType type);

    /** May return null if no return type is expected */
    public abstract ReturnValue.ReturnType getExpectedReturnType();

    public abstract ReturnValue.ReturnType getColumnType(ColumnIdentifier name);

    public String getFromClause(ColumnIdentifier ci) {
        // A column without a table can't produce a FROM clause; Guava throws NullPointerException
        // here.
        Preconditions.checkNotNull(ci.tableName);

        // With an alias the table is named and then aliased: table t with alias t1 gives quoted t,
        // a space, then quoted t1.
        if (ci.tableAlias != null) {
            return quoteEntityName(ci.tableName) + " " + quoteEntityName(ci.tableAlias);
        }
        return quoteEntityName(ci.tableName);
    }

    public String getFormattedColumnName(ColumnIdentifier columnName) {
        // The alias wins over the table name, matching the alias that getFromClause declares; with
        // neither, the bare quoted column name is returned.
        if (columnName.tableAlias != null) {
            return quoteEntityName(columnName.tableAlias) + "." + quoteEntityName(columnName.colName);
        }
        if (columnName.tableName != null) {
            return quoteEntityName(columnName.tableName) + "." + quoteEntityName(columnName.colName);
        }
        // No table alias/name
        return quoteEntityName(columnName.colName);
    }

    protected abstract String quoteEntityName(String name);

    public abstract boolean exists(ColumnIdentifier column);

    public abstract String getRowByIdDialect(ColumnIdentifier column, Long rowId);

    public abstract String quoteString(String string);

    public static ColumnIdentifier read(FormulasParser.ColumnIdentifierContext ctx) {
        String colName = ctx.columnName.getText();
        // Table name and alias are optional in the grammar, so absent parts stay null.
        String tableName = ctx.tableName != null ? ctx.tableName.getText() : null;
        String tableAlias = ctx.tableAlias != null ? ctx.tableAlias.getText() : null;

        return new ColumnIdentifier(tableName, colName).setTableAlias(tableAlias);
    }

    public abstract String getCurrentTable();

    public String getNewAlias(String context, String entityName) {
        String aliasKey = context + "." + entityName;

        // Adding before counting makes numbering start at 1: for context "c" and entity "t" the
        // first call returns "t1" and the next "t2", while another context starts again at "t1"
        // for the same entity. The multiset keeps growing for the accessor's lifetime.
        aliases.add(aliasKey);
        return entityName + aliases.count(aliasKey);
    }
}
