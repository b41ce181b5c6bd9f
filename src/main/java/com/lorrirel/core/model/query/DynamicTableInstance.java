/*
 * Holds one view of a table definition (row limit, offset, where clause, order by and an optional
 * column list) and renders it into SQL. getStatement throws until the definition's DDL has
 * columns. The order is therefore: check isPreflightRequired, run getPreflightStatement to fetch
 * one row of every column, pass the result to updateWithPreflightResults, then build getStatement
 * or getCountAllStatement. Each statement wraps the definition's SQL as a parenthesized subquery
 * in the dialect's read-data template and keeps the subquery's arguments, so "?" parameters stay
 * bound.
 */
package com.lorrirel.core.model.query;

import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.lorrirel.core.api.FormulaManager2;
import com.lorrirel.core.api.model.OpenConnection;
import com.lorrirel.core.model.SystemColumnsMode;
import com.lorrirel.core.model.UserParameter;
import com.lorrirel.dialect.api.Renderable;
import com.lorrirel.dialect.api.SQLStatement;
import com.lorrirel.dialect.model.DDLColumn;
import com.lorrirel.dialect.model.TotalColumn;
import com.lorrirel.spi.utils.LorriRelUtils;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Renders a SQL statement for a specific statement with limit, order by, maxRows and where clause.
 */
public class DynamicTableInstance {

    /**
     * Instances created from one definition share it, so the columns set in
     * updateWithPreflightResults land in that definition's DDL for all of them.
     */
    AbstractDynamicTable original;

    protected Long maxRows;
    protected String whereClause;
    protected String orderBy;
    protected Long offset;
    protected boolean paginationActive = true;
    /**
     * Null means no restriction. The list is honoured only when getStatement builds an explicit
     * column list.
     */
    protected List<String> cols = null;

    protected boolean includeFormulas;

    public DynamicTableInstance(AbstractDynamicTable original, boolean includeFormulas) {
        this.original = original;
        this.includeFormulas = includeFormulas;
    }

    public boolean isPreflightRequired() {
        List<DDLColumn> columns = original.getDDL().getColumns();
        // True exactly when getStatement would throw for lack of columns.
        return columns == null || columns.isEmpty();
    }

    /**
     * Apply column definitions on the DDLTable, but also remove the order-by parts whose column was not found.
     */
    public void updateWithPreflightResults(List<DDLColumn> ddl, SystemColumnsMode mode) {
        // Only a DTQuery records the detected mode; other definitions keep their own.
        original.getDDL().setColumns(ddl);
        if (original instanceof DTQuery) {
            DTQuery query = (DTQuery)original;
            query.setSystemColumnsMode(mode);
        }

        // Order-by parts naming a column absent from the new DDL are dropped, each matched
        // case-sensitively or not as it was parsed. Example: "name DESC, old" with no "old" column
        // is rebuilt from the name part alone. If nothing is dropped, or parsing yields null, the
        // text is kept as is.
        if (StringUtils.isNotBlank(orderBy)) {
            List<LorriRelUtils.OrderByPart> parsed = LorriRelUtils.parseOrderBy(orderBy);
            if (parsed != null) {
                boolean tainted = false;
                for (Iterator<LorriRelUtils.OrderByPart> iterator = parsed.iterator(); iterator.hasNext(); ) {
                    LorriRelUtils.OrderByPart part = iterator.next();
                    Predicate<DDLColumn> predicate;
                    if (part.caseSensitive) {
                        predicate = DDLColumn.withName(part.field);
                    } else {
                        predicate = DDLColumn.withNameInsensitive(part.field);
                    }
                    if (Iterables.find(ddl, predicate, null) == null) {
                        iterator.remove();
                        tainted = true;
                    }
                }
                if (tainted) {
                    orderBy = LorriRelUtils.buildOrderBy(parsed);
                }
            }
        }
    }


    public SystemColumnsMode getSystemColumnsMode() {
        return original.getSystemColumnsMode();
    }

    public SQLStatement getPreflightStatement(OpenConnection cnx) {
        SQLStatement subquery = original.getStatement(cnx.jdbc());

        // One row, with no filter or order, is enough to learn the result's columns.
        Renderable sql = cnx.jdbc().getStatementForReadData()
                .with("tablename", "(" + subquery.sql() + "\n)")
                .with("fieldlist", "*")
                .with("order", null)
                .with("whereClause", null)
                .with("limit", 1)
                .with("offset", null);

        return new SQLStatement(sql, subquery.getArguments());
    }

    public SQLStatement getStatement(OpenConnection cnx, FormulaManager2 formulaManager) {

        Long localLimit = maxRows;
        Long localOffset = offset;
        String localWhereClause = StringUtils.isNotBlank(whereClause) ? whereClause : null;

        List<DDLColumn> ddl = original.getDDL().getColumns();
        if (ddl == null || ddl.isEmpty()) {
            throw new IllegalStateException("A preflight is required");
        }

        String selectClause;

        // An unnamed or duplicated column cannot be referenced by name, so everything is selected
        // with "*". RENAME is refused because it has to alias ID and POSITION by name.
        if (!areAllColumnsNamed(ddl)) {
            if (original.getSystemColumnsMode() == SystemColumnsMode.RENAME) {
                throw new IllegalArgumentException("A column is anonymous, so the ID and POSITION columns can't be referenced.");
            }
            // Columns can't be listed by name, so select them all
            selectClause = "*";

        } else if (!hasFormulas(ddl) && (
                        original.getSystemColumnsMode() == SystemColumnsMode.SYNTHETIC || original.getSystemColumnsMode() == SystemColumnsMode.JUST_USE)
                ) {
            // Opportunistic optimization: if all columns are named, but there is no formulas, and no renaming of ID or POSITION columns, we don't need to
            // list columns manually
            selectClause = "*";

        } else {
            // This path is reached when a formula exists or the mode is neither SYNTHETIC nor
            // JUST_USE.
            List<String> sqlColumns = Lists.newArrayList();

            // Always make sure we have the LORRIREL_ID and LORRIREL_POSITION columns first
            if (original.getSystemColumnsMode() == SystemColumnsMode.RENAME || original.getSystemColumnsMode() == SystemColumnsMode.COPY) {
                // RENAME and COPY put ID and POSITION first under the LORRIREL_ID and
                // LORRIREL_POSITION names. RENAME then skips the originals below, while COPY keeps
                // them as well.
                sqlColumns.add("\"ID\" \"LORRIREL_ID\"");
                sqlColumns.add("\"POSITION\" \"LORRIREL_POSITION\"");
            }

            for (DDLColumn column : ddl) {
                // If we were provided a restriction of columns, we won't process the other ones
                if (cols != null && !cols.contains(column.getName())) {
                    continue;
                }

                // Under RENAME only ID and POSITION are skipped. Under SYNTHETIC only
                // synthetic-status columns are skipped. COPY and JUST_USE keep every column.
                if (
                        (original.getSystemColumnsMode() == SystemColumnsMode.RENAME)
                                ?
                                (Objects.equal(column.getName(), "ID") || Objects.equal(column.getName(), "POSITION"))
                                :
                                (original.getSystemColumnsMode() == SystemColumnsMode.SYNTHETIC) &&
                                        column.isStatusSynthetic()

                        ) {
                    // Skip the ID and POSITION columns, already renamed above,
                    // or the synthetic columns
                    continue;
                }

                if (column.getFormula() != null) {
                    if (includeFormulas) {
                        // A formula column yields two outputs. For column "total" that is the
                        // developed formula aliased "total", then the stored "total" aliased
                        // "total_raw".
                        sqlColumns.add(formulaManager.developFormula(column, column.getFormula()) + " \"" + column.getName() + "\"");
                        sqlColumns.add("\"" + column.getName() + "\" \"" + column.getName() + "_raw\" ");
                    } else {
                        // Formulas aren't calculated, so output a placeholder value
                        if (column.getType() == DDLColumn.DataType.VARCHAR || column.getType() == DDLColumn.DataType.TEXT) {
                            // Text columns show '#ERROR', cast with PostgreSQL "::text" syntax;
                            // other types show NULL. The raw value is still selected beside it.
                            sqlColumns.add("'#ERROR'::text \"" + column.getName() + "\"");
                        } else {
                            sqlColumns.add("NULL \"" + column.getName() + "\"");
                        }
                        sqlColumns.add("\"" + column.getName() + "\" \"" + column.getName() + "_raw\" ");
                    }

                } else {
                    // No formula, we just get that column
                    sqlColumns.add("\"" + column.getName() + "\"");
                }
            }

            selectClause = StringUtils.join(sqlColumns, ", ");
        }

        // A blank but non-null orderBy still takes the wrapped path, since only null is tested for
        // it.
        if (Objects.equal(selectClause, "*") &&
                localLimit == null &&
                localOffset == null &&
                localWhereClause == null &&
                orderBy == null) {
            // Nothing to restrict, just use the original query
            return original.getStatement(cnx.jdbc());
        }

        SQLStatement subquery = original.getStatement(cnx.jdbc());

        Renderable sql = cnx.jdbc().getStatementForReadData()
                .with("tablename", "(" + subquery.sql() + "\n)")
                .with("fieldlist", selectClause)
                .with("order", orderBy)
                .with("whereClause", localWhereClause)
                .with("limit", localLimit)
                .with("offset", localOffset);

        return new SQLStatement(sql, subquery.getArguments());
    }

    public SQLStatement getCountAllStatement(OpenConnection cnx) {
        // Only the where clause applies, so the count covers every matching row rather than one
        // page.
        String localWhereClause = StringUtils.isNotBlank(whereClause) ? whereClause : null;
        SQLStatement subquery = original.getStatement(cnx.jdbc());

        Renderable sql = cnx.jdbc().getStatementForReadData()
                .with("tablename", "(" + subquery.sql() + "\n)")
                .with("fieldlist", "count(*)")
                .with("order", null)
                .with("whereClause", localWhereClause)
                .with("limit", null)
                .with("offset", null);

        return new SQLStatement(sql, subquery.getArguments());
    }

    private boolean hasFormulas(List<DDLColumn> ddl) {
        for (DDLColumn column : ddl) {
            if (column.getFormula() != null) {
                return true;
            }
        }
        return false;
    }

    private boolean areAllColumnsNamed(List<DDLColumn> ddl) {
        List<String> columnNames = Lists.newArrayList();
        for (DDLColumn column : ddl) {
            // "?column?" is PostgreSQL's name for an unnamed expression. Synthetic columns escape
            // both checks, but their names still enter the list. Example: columns a, b, a return
            // false at the second a.
            if (!column.isStatusSynthetic() && (Objects.equal(column.getName(), "?column?") || columnNames.contains(column.getName()))) {
                return false;
            } else {
                columnNames.add(column.getName());
            }
        }
        return true;
    }

    @Deprecated
    public SQLStatement getStatement_old(OpenConnection cnx) {

        String selectClause;
        if (cols != null && !cols.isEmpty()) {
            // Always make sure we have the LORRIREL_ID and LORRIREL_POSITION columns first
            if (!cols.contains("LORRIREL_ID")) {
                // The inserts change the cols list itself, so it must be mutable and the change
                // persists: [a] becomes [LORRIREL_ID, LORRIREL_POSITION, a].
                cols.add(0, "LORRIREL_ID");
            }
            if (!cols.contains("LORRIREL_POSITION")) {
                cols.add(1, "LORRIREL_POSITION");
            }
            selectClause = "\"" + StringUtils.join(cols, "\", \"") + "\"";
        } else {
            selectClause = "*";
        }

        SQLStatement subquery = original.getStatement(cnx.jdbc());

        Renderable sql = cnx.jdbc().getStatementForReadData()
                .with("tablename", "("+subquery.sql()+"\n)")
                .with("fieldlist", selectClause)
                .with("order", orderBy)
                .with("whereClause", StringUtils.isNotBlank(whereClause) ? whereClause : null)
                .with("limit", maxRows)
                .with("offset", offset);

        return new SQLStatement(sql, subquery.getArguments());
    }

    public AbstractDynamicTable getOriginal() {
        return original;
    }

    public void setOriginal(AbstractDynamicTable original) {
        this.original = original;
    }

    public Long getMaxRows() {
        return maxRows;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public Long getOffset() {
        return offset;
    }

    public void setOffset(Long offset) {
        this.offset = offset;
    }

    public void setMaxRows(Long maxRows) {
        this.maxRows = maxRows;
    }

    public String getWhereClause() {
        return whereClause;
    }

    public void setWhereClause(String whereClause) {
        this.whereClause = whereClause;
    }

    public List<String> getCols() {
        return cols;
    }

    public void setCols(List<String> cols) {
        this.cols = cols;
    }

    public boolean isPagination() {
        return paginationActive;
    }

    public void setPaginationActive(boolean paginationActive) {
        this.paginationActive = paginationActive;
    }

    @Override
    public int hashCode() {

        int result = 0;
        // Mixes the definition's mode, table name, each total's calculation and each parameter's
        // effective value with this instance's view state. Views of one table with different
        // parameter values or pages therefore hash differently.
        result = 31 * result + (original.getSystemColumnsMode() != null ? original.getSystemColumnsMode().hashCode() : 0);
        result = 31 * result + (original.getTablename() != null ? original.getTablename().hashCode() : 0);

        List<TotalColumn> totals = original.getTotals();
        if (totals != null) {
            for (TotalColumn total : totals) {
                result = 31 * result + (total.getCalculation() != null ? total.getCalculation().hashCode() : 0);
            }
        }

        List<UserParameter> userParameters = original.getUserParameters();
        if (userParameters != null) {
            for (UserParameter param : userParameters) {
                result = 31 * result + (param.getValueOrDefault() != null ? param.getValueOrDefault().hashCode() : 0);
            }
        }


        result = 31 * result + (maxRows != null ? maxRows.hashCode() : 0);
        result = 31 * result + (whereClause != null ? whereClause.hashCode() : 0);
        result = 31 * result + (orderBy != null ? orderBy.hashCode() : 0);
        result = 31 * result + (offset != null ? offset.hashCode() : 0);
        result = 2 * result + (paginationActive ? 1 : 0);
        result = 31 * result + (cols != null ? cols.hashCode() : 0);
        return result;
    }
}
