/*
 * Resolves a name into a dynamic table: a query, chosen by a "QUERY-" id or passed as an override,
 * a saved joint table, or a read-write database table shown as a spreadsheet. getInstance then
 * fixes its columns, filter, order and paging. getData can first run a preflight query to learn
 * the returned columns and decide whether the ID and POSITION system columns come from the query
 * or are synthesized. It then fetches the rows, the totals and a row count into an AbstractResult.
 * getDataWithRetry wraps this in the query cache and, on a JdbcException, rolls back and tries
 * once more without formulas and without the cache. getRenderedData turns a result's raw cells
 * into static HTML.
 */
package com.lorrirel.core.core;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.lorrirel.core.api.ConfigurationPersister;
import com.lorrirel.core.api.DynamicTableManager;
import com.lorrirel.core.api.FormulaManager2;
import com.lorrirel.core.api.QueryCacheManager;
import com.lorrirel.core.api.QueryPersistenceManager;
import com.lorrirel.core.api.exception.RestErrorMessage;
import com.lorrirel.core.api.exception.SpreadsheetNotFoundException;
import com.lorrirel.core.api.model.OpenConnection;
import com.lorrirel.core.model.AbstractResult;
import com.lorrirel.core.model.SystemColumnsMode;
import com.lorrirel.core.model.UserParameter;
import com.lorrirel.core.model.joints.JointTable;
import com.lorrirel.core.model.query.AbstractDynamicTable;
import com.lorrirel.core.model.query.DTJointTable;
import com.lorrirel.core.model.query.DTQuery;
import com.lorrirel.core.model.query.DTSpreadsheet;
import com.lorrirel.core.model.query.DynamicTableInstance;
import com.lorrirel.core.model.query.Query;
import com.lorrirel.core.model.spreadsheet.Pagination;
import com.lorrirel.core.renderer2.Renderer2;
import com.lorrirel.core.renderer2.Renderer2Manager;
import com.lorrirel.core.utils.LorriRelCoreUtils;
import com.lorrirel.dialect.api.CapabilityEntities;
import com.lorrirel.dialect.api.JdbcException;
import com.lorrirel.dialect.api.ResolvedDialect;
import com.lorrirel.dialect.api.SQLStatement;
import com.lorrirel.dialect.exceptions.FlowControlException;
import com.lorrirel.dialect.model.DDLColumn;
import com.lorrirel.dialect.model.DDLTable;
import com.lorrirel.dialect.model.TablePerm;
import com.lorrirel.spi.CacheManager;
import com.lorrirel.spi.models.Tuple;
import com.lorrirel.spi2.Spi2Utils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;

public class DynamicTableManagerImpl implements DynamicTableManager {
    private final Renderer2Manager rendererManager;
    private final FormulaManager2 formulaManager;
    private final QueryPersistenceManager queryPersistenceManager;
    private final QueryCacheManager queryCacheManager;
    private final Spi2Utils spi2Utils;
    private final ConfigurationPersister configuration;

    public DynamicTableManagerImpl(Renderer2Manager rendererManager, FormulaManager2 formulaManager, QueryPersistenceManager queryPersistenceManager, QueryCacheManager queryCacheManager, Spi2Utils spi2Utils, ConfigurationPersister configuration) {
        super();
        this.rendererManager = rendererManager;
        this.formulaManager = formulaManager;
        this.queryPersistenceManager = queryPersistenceManager;
        this.queryCacheManager = queryCacheManager;
        this.spi2Utils = spi2Utils;
        this.configuration = configuration;
    }

    @Override
    public AbstractDynamicTable getQueryDT(OpenConnection cnx, Query query, List<UserParameter> userParameterValues) {

        return new DTQuery(query, userParameterValues);
    }

    @Override
    public AbstractDynamicTable getAbstractDT(OpenConnection cnx, String tablename, Query queryModelOverride, Map<String, String> allUrlParameters, Long ceoid) {

        // Special flow for query names
        if (tablename.startsWith("QUERY-")) {
            Query query = queryModelOverride;
            // "QUERY-" is six characters, so this needs at least one character after the prefix. A
            // bare "QUERY-" with no override skips the lookup and fails at the null check below.
            if (query == null && tablename.length() > 6) {
                try {
                    String number = tablename.substring(6);
                    // A non-numeric suffix such as "QUERY-abc" throws NumberFormatException here,
                    // which is reported as an invalid query ID rather than as a missing table.
                    int queryId = Integer.parseInt(number);
                    if (query == null) {
                        query = queryPersistenceManager.findById(cnx.context(), CapabilityEntities.EntityType.QUERY, queryId);
                    }

                    // A well-formed id with no stored query is reported the same way as an unknown
                    // table name.
                    if (query == null) {
                        throw new SpreadsheetNotFoundException(tablename);
                    }

                } catch (NumberFormatException nfe) {
                    throw new FlowControlException("Invalid query ID - " + nfe.getMessage());
                }
            }

            if (query == null) {
                throw new FlowControlException("The query name is invalid or the query details should be provided");
            }

            // The parameter values are built from the URL parameters, the query's declared
            // parameters, its built-in flag and the context data for ceoid. They are checked
            // before the dynamic table is created.
            List<UserParameter> userParameterValues = LorriRelCoreUtils.buildUserParameterValues(allUrlParameters, query.getUserParameters(), query.isBuiltInParameters(), spi2Utils.getContextData(cnx.context().asString(), ceoid));
            LorriRelCoreUtils.checkBlankValues(userParameterValues, query.isBuiltInParameters());
            return getQueryDT(cnx, query, userParameterValues);
        }


        // Any name not starting with "QUERY-" is tried first as a saved entity and only then as a
        // database table. A saved entity therefore wins over a table with the same name.
        AbstractDynamicTable entity = getSavedEntity(cnx, tablename);
        if (entity != null) {
            return entity;
        }

        AbstractDynamicTable spreadsheet = getSpreadsheet(cnx, tablename);
        if (spreadsheet != null) {
            return spreadsheet;
        }

        throw new SpreadsheetNotFoundException(tablename);
    }

    private AbstractDynamicTable getSavedEntity(OpenConnection cnx, String tablename) {
        // Is it a saved table?
        Tuple.Truple<Integer, CapabilityEntities.EntityType, String> entity = cnx.dialect().getEntity(cnx.jdbcWrapper(), null, tablename);
        if (entity == null) {
            return null;
        }

        // Only joint tables are supported. Any other saved entity type throws
        // NotImplementedException naming the type, so it never falls through to the spreadsheet
        // lookup.
        switch (entity.second()) {

        case JOINT_TABLE: {
            JointTable table = queryPersistenceManager.from(entity.first(), entity.second(), entity.third());
            if (table == null) {
                // The stored definition text is included in the message, which helps when a
                // persisted joint table no longer parses.
                throw new IllegalStateException("The joint table couldn't be parsed: " + entity.third());
            }

            return new DTJointTable(table);
        }

        default:
            throw new NotImplementedException(entity.second().toString());
        }
    }

    private AbstractDynamicTable getSpreadsheet(OpenConnection cnx, String tablename) {
        // This is the non-strict check, so a name that escaping only changes in case passes. A
        // name that escaping alters in any other way fails with a 400 before any table definition
        // is read.
        checkEntityName(cnx, tablename, "a table name", false);

        // Spreadsheet flow
        ResolvedDialect jdbc = cnx.jdbc();

        DDLTable table = jdbc.readTableDefinition(tablename, false);
        // A missing table and a table that is not read-write both return null, and getAbstractDT
        // then throws SpreadsheetNotFoundException.
        if (table == null || !table.isReadwrite()) {
            return null;
        }

        return getAbstractSpreadsheet(table);
    }


    @Override
    public AbstractDynamicTable getAbstractSpreadsheet(DDLTable table) {
        // The spreadsheet's SQL selects every column, with the table name placed inside double
        // quotes, and passes the table with CONTEXT_ADMIN permissions.
        return new DTSpreadsheet(table.getLabel(), table.getName(), "SELECT * FROM \"" + table.getName() + "\"", table.withPerms(TablePerm.CONTEXT_ADMIN));
    }



    /**
     * Checks whether the name have been severely altered by escaping.
     */
    public static String checkEntityName(OpenConnection cnx, String name, String field, boolean strict) {
        // A null name fails with a 400 CONFIG_ERROR whose message uses the field description, e.g.
        // "Name missing for a column name".
        if (name == null) {
            throw new RestErrorMessage(Response.Status.BAD_REQUEST, RestErrorMessage.ErrorType.CONFIG_ERROR, "Name missing for " + field).asWAE();
        }

        // The name is compared with its escaped form. The escaped form is only reported as a
        // suggestion and is never returned.
        String newName = cnx.dialect().escapeEntityName(name);
        // In strict mode the escaped form must match exactly. In non-strict mode case is ignored:
        // if escaping turned "Sales" into "SALES", only the strict check would fail.
        if (strict && !name.equals(newName)) {
            throw new RestErrorMessage(Response.Status.BAD_REQUEST, RestErrorMessage.ErrorType.BAD_NAME, String.format("Name %s isn't valid in SQL for %s. Suggestion: %s.", name, field, newName)).asWAE();
        }

        if (!strict && !name.equalsIgnoreCase(newName)) {
            throw new RestErrorMessage(Response.Status.BAD_REQUEST, RestErrorMessage.ErrorType.BAD_NAME, String.format("Name %s isn't valid in SQL for %s. Suggestion: %s.", name, field, newName)).asWAE();
        }
        // The name is returned exactly as given, so callers keep the caller's casing.
        return name;
    }

    @Override
    public DynamicTableInstance getInstance(OpenConnection cnx, AbstractDynamicTable dynamicTable, String columns, String orderBy, Long limit, Long offset, List<Long> pkvalues, String whereClause, boolean includeFormulas) {
        DynamicTableInstance instance = dynamicTable.createInstance(includeFormulas);

        // Primary keys are used only when the list is non-empty and its first element is not null.
        // A where clause given at the same time is rejected with a 400.
        if (pkvalues != null && !pkvalues.isEmpty() && pkvalues.get(0) != null) {
            if (StringUtils.isNotBlank(whereClause)) {
                throw new RestErrorMessage(Response.Status.BAD_REQUEST, RestErrorMessage.ErrorType.CONFIG_ERROR, "Two WHERE clauses").asWAE();
            }
            // The primary keys are turned into a WHERE clause on the ID column
            whereClause = "\"ID\" IN (" + StringUtils.join(pkvalues, ", ") + ")";
        }

        // Default order for spreadsheets and joint tables
        if (orderBy == null && (dynamicTable instanceof DTSpreadsheet || dynamicTable instanceof DTJointTable)) {
            // The default applies only when no order was given, and queries get none. "1 ASC"
            // orders by the first selected column.
            orderBy = "1 ASC";
        }

        // A null column list, from a blank string or a "*", leaves the instance with no explicit
        // columns.
        instance.setCols(splitColumnNames(cnx, columns));
        instance.setWhereClause(whereClause);
        instance.setMaxRows(limit);
        instance.setOffset(offset);
        instance.setOrderBy(orderBy);
        return instance;
    }

    private List<String> splitColumnNames(OpenConnection cnx, String columns) {
        // A blank string returns null rather than an empty list, so "no columns given" and "all
        // columns" share one representation.
        if (StringUtils.isBlank(columns)) {
            return null;
        }

        List<String> colList = Lists.newArrayList();

        for (String colNameUntrimmed : columns.split(",")) {
            String colName = colNameUntrimmed.trim();
            // A "*" anywhere makes the whole request select all columns, so "A, *" also returns
            // null and drops "A".
            if (Objects.equal(colName, "*")) {
                return null;
            }
            // Each trimmed name goes through the non-strict check, so one bad column name fails
            // the whole request with a 400.
            colList.add(checkEntityName(cnx, colName, "a column name", false));
        }

        // A string made only of commas splits into nothing, so the loop adds no names and null is
        // returned.
        return colList.isEmpty() ? null : colList;
    }

    /**
     * Returns the position of the first column whose name equals the given one exactly,
     * case-sensitively, or -1 if there is none.
     */
    private int indexOf(List<DDLColumn> ddl, String name) {
        int i = 0;
        for (Iterator<DDLColumn> it = ddl.iterator(); it.hasNext();) {
            DDLColumn col = it.next();
            if (Objects.equal(col.getName(), name)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    @Override
    public AbstractResult getData(OpenConnection cnx, DynamicTableInstance instance, String addErrorMessage, boolean forcePreflight) {
        /*
         * Preflight: run the query once to find out which columns are returned, then decide how the
         * system columns (ID and POSITION) are provided.
         */

        if (forcePreflight || instance.isPreflightRequired()) {
            LorriRelApplier2 applier = new LorriRelApplier2(rendererManager, cnx.jdbc(), instance, true, false);

            SQLStatement preflightStatement = instance.getPreflightStatement(cnx);
            // The preflight uses the original table's timeout, and the applier collects the
            // returned column definitions.
            cnx.jdbcWrapper().query(preflightStatement, applier, instance.getOriginal().getTimeout());

            List<DDLColumn> ddl = applier.getColumns();


            // A view renderer equal to the main renderer is cleared. Rendering still resolves to
            // the same renderer, because getRenderedData falls back to the main renderer when the
            // view renderer is null.
            for (DDLColumn column : ddl) {
                if (Objects.equal(column.getViewRenderer(), column.getRenderer())) {
                    column.setViewRenderer(null);
                }
            }

            boolean allColumnsAreNamed = areAllColumnsNamed(ddl);

            SystemColumnsMode mode = instance.getSystemColumnsMode();

            // A mode already set to SYNTHETIC is kept as is. Any other mode is recomputed from the
            // column positions below.
            if (mode != SystemColumnsMode.SYNTHETIC) {

                int lorrirelIdIndex = indexOf(ddl, "LORRIREL_ID");
                int lorrirelPositionIndex = indexOf(ddl, "LORRIREL_POSITION");
                int idIndex = indexOf(ddl, "ID");
                int positionIndex = indexOf(ddl, "POSITION");

                // LORRIREL_ID first and LORRIREL_POSITION second means the query already supplies
                // the system columns.
                if (lorrirelIdIndex == 0 && lorrirelPositionIndex == 1) {
                    // LORRIREL_:
                    mode = SystemColumnsMode.JUST_USE;

                } else if (lorrirelIdIndex == -1 && lorrirelPositionIndex == -1) {
                    // Plain ID and POSITION are trusted only in the first two places and only when
                    // no column is "?column?" and no name repeats. For example, [ID, POSITION,
                    // NAME] gives JUST_USE, while [NAME, ID, POSITION] gives SYNTHETIC.
                    if (idIndex == 0 && positionIndex == 1 && allColumnsAreNamed) {
                        // ID and POSITION, but only if all columns are named ( = not ?column?)
                        mode = SystemColumnsMode.JUST_USE;

                    } else {
                        mode = SystemColumnsMode.SYNTHETIC;
                    }
                } else {
                    // Only one of the LORRIREL columns present, or either of them in another
                    // position, also falls back to synthetic columns.
                    mode = SystemColumnsMode.SYNTHETIC;
                }

            }

            // "Fix" the columns as necessary
            if (mode == SystemColumnsMode.SYNTHETIC) {
                // The two synthetic columns are inserted at the front only when the first two
                // columns aren't already marked synthetic, so they are never added twice. The size
                // check keeps get(1) in range for lists of fewer than two columns.
                if (ddl.size() < 2 || !ddl.get(0).isStatusSynthetic() || !ddl.get(1).isStatusSynthetic()) {
                    ddl.add(0, new DDLColumn("LORRIREL_ID", "ID", null, "id", null, DDLColumn.DataType.INTEGER, null, null, null).setStatusSynthetic(true));
                    ddl.add(1, new DDLColumn("LORRIREL_POSITION", "POSITION", null, "as-string", null, DDLColumn.DataType.TEXT, null, null, null).setStatusSynthetic(true));
                }
            }

            // By this point the list always has at least two columns: JUST_USE is chosen only when
            // indexes 0 and 1 exist, and SYNTHETIC inserts them otherwise. The flags on every
            // column are reset, then column 0 is marked as the key and column 1 as the position.
            for (DDLColumn column : ddl) {
                column.setStatusPK(false);
                column.setStatusPosition(false);
            }
            ddl.get(0).setStatusPK(true);
            ddl.get(1).setStatusPosition(true);

            // The corrected columns and mode are stored on the instance before the main statement
            // is built from it.
            instance.updateWithPreflightResults(ddl, mode);
        }


        /*
         * Fetch data. Run the SQL query and build the array with the normal renderers
         */

        LorriRelApplier2 applier = new LorriRelApplier2(rendererManager, cnx.jdbc(), instance, false, true);

        SQLStatement statement = instance.getStatement(cnx, formulaManager);
        // Each row is an array with one list of strings per column. getRenderedData renders only
        // the first string of each list.
        List<List<String>[]> data = cnx.jdbcWrapper().query(statement, applier, instance.getOriginal().getTimeout());

        // The usage counter goes up once per column with a non-blank formula, so a result with
        // three formula columns adds three on every fetch.
        triggerUsageAnalytics(applier.getColumns());


        /*
         * Fetch totals
         */
        Tuple<JdbcException, List<Tuple.Truple<Integer, String, String>>> totalAndException;
        // Totals are computed only when the original table defines them; otherwise both the error
        // and the totals are null.
        if (instance.getOriginal().getTotals() != null) {
            totalAndException = formulaManager.getTotals(cnx.jdbc(), instance.getOriginal(), applier.getColumnNames());

        } else {
            totalAndException = Tuple.of(null, null);
        }

        // A totals failure doesn't abort the fetch. Its message is used only when no error message
        // was passed in, so the retry path's formula error takes precedence.
        if (totalAndException.first() != null && addErrorMessage == null) {
            addErrorMessage = "Error while rendering totals: " + totalAndException.first().getMessageOnly();
        }

        /*
         * Fetch number of rows when it makes sense.
         */
        Pagination pagination = null;
        // The count query runs only for paginated instances. A null count leaves pagination null.
        if (instance.isPagination()) {
            SQLStatement countAllStatement = instance.getCountAllStatement(cnx);
            Long countAll = cnx.jdbcWrapper().queryForOne(countAllStatement, Long.class);
            if (countAll != null) {
                pagination = new Pagination(instance.getMaxRows(), instance.getOffset(), countAll);
            }
        }

        List<UserParameter> userParameters = instance.getOriginal().getUserParameters();

        return new AbstractResult(instance.getOriginal(), data, totalAndException.second(), pagination, applier.getColumns(), userParameters, instance.getOriginal().isUseForm(), instance.getOrderBy(), addErrorMessage, instance.getSystemColumnsMode());
    }

    private void triggerUsageAnalytics(List<DDLColumn> columns) {
        for (DDLColumn column : columns) {
            if (StringUtils.isNotBlank(column.getFormula())) {
                configuration.usageIncrement("com.lorrirel.usage.column-formulas");
            }
        }
    }

    private boolean areAllColumnsNamed(List<DDLColumn> ddl) {
        List<String> columnNames = Lists.newArrayList();
        for (DDLColumn column : ddl) {
            if (Objects.equal(column.getName(), "?column?")) {
                return false;
            }

            if (columnNames.contains(column.getName())) {
                return false;
            }
            columnNames.add(column.getName());
        }
        return true;
    }



    /**
     * Catches JdbcException and retries without formulas.
     */
    @Override
    public AbstractResult getDataWithRetry(OpenConnection cnx, String tablename, Query queryModelOverride, Map<String, String> allQueryParameters, Long ceoid, String columns, String orderby, Long limit, Long offset, List<Long> pkvalues, String whereClause, final boolean forcePreflight, final boolean refreshCache) {
        // On this path, getData runs inside the cache callback with no error message. Whether it
        // runs depends on the cache manager and on refreshCache.
        AbstractResult abstractResult;
        try {

            // 1. Prepare: Fetch the dynamic table
            AbstractDynamicTable dynamicTable = getAbstractDT(cnx, tablename, queryModelOverride, allQueryParameters, ceoid);
            final DynamicTableInstance instance = getInstance(cnx, dynamicTable, columns, orderby, limit, offset, pkvalues, whereClause, true);

            // 2. Fetch the data. If the cache is enabled, we generate the object through a callback.
            abstractResult = queryCacheManager.getOrSet(QueryCacheManager.Drawer.ABSTRACT_RESULT, instance, refreshCache, new CacheManager.InitialValue<AbstractResult>() {
                @Override
                public AbstractResult generate() {
                    return DynamicTableManagerImpl.this.getData(cnx, instance, null, forcePreflight);
                }
            }, AbstractResult.class);



        } catch (JdbcException jdbce) {

            /*
             * On failure, retry without formulas.
             */
            cnx.jdbcWrapper().rollback();

            // 1. Prepare: Fetch the dynamic table
            AbstractDynamicTable dynamicTable = getAbstractDT(cnx, tablename, queryModelOverride, allQueryParameters, ceoid);
            // The retry passes a null order and excludes formulas. A custom order is dropped,
            // while spreadsheets and joint tables get "1 ASC" again from getInstance.
            final DynamicTableInstance instance = getInstance(cnx, dynamicTable, columns, null, limit, offset, pkvalues, whereClause, false);

            // 2. Fetch the data directly, without the cache
            abstractResult = getData(cnx, instance, "Error with a calculated column: " + jdbce.getMessageOnly(), forcePreflight);
            // After the uncached retry, purge is called with the formula-free instance.
            queryCacheManager.purge(instance);
        }

        return abstractResult;
    }

    /**
     * Returns the data rendered as static HTML, as a 2D-array.
     */
    @Override
    public String[][] getRenderedData(final AbstractResult result) {

        final String[][] renderedData = new String[result.getData().size()][];
        // With no rows, the empty array is returned before any renderer is looked up.
        if (renderedData.length == 0) {
            return renderedData;
        }

        // Lists.transform returns a lazy view, so this function runs on every renderers.get call.
        // That means one renderer lookup per cell, not one per column.
        List<Renderer2> renderers = Lists.transform(result.getTableDef().getColumns(), new Function<DDLColumn, Renderer2>() {
            @Override
            public Renderer2 apply(@Nullable DDLColumn input) {
                if (input == null) {
                    throw new IllegalStateException("Columns should be well-defined after fetching the data");
                }

                // The view renderer is preferred and the main renderer is the fallback. A missing
                // column or an unknown renderer key throws IllegalStateException.
                String viewRendererKey = Objects.firstNonNull(input.getViewRenderer(), input.getRenderer());
                Renderer2 viewRenderer = rendererManager.getRenderer2(viewRendererKey);
                if (viewRenderer == null) {
                    throw new IllegalStateException("Renderers should be well-defined after fetching the data");
                }
                return viewRenderer;
            }
        });

        int rowId = 0;
        for (List<String>[] row : result.getData()) {
            renderedData[rowId] = new String[row.length];
            for (int i=0; i<row.length; i++) {
                // Cell i is rendered with the renderer of column i in the table definition, so
                // every row must have no more cells than the definition has columns.
                renderedData[rowId][i] = renderers.get(i).renderStaticHtml(row[i].get(0));
            }
            rowId++;
        }
        return renderedData;
    }
}
