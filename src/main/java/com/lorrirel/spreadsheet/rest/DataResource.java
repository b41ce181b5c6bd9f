/*
 * Serves the REST data endpoints under /{context}/{tablename}/data, letting a client read, insert,
 * update and delete rows of a spreadsheet table held in the database linked to a context. Each
 * handler resolves the context and checks permission, then does its database work in a Transaction
 * callback run by connector.execute. Write handlers save an audit trail, rerun formulas through
 * formulaManager3 and commit. They then reread the touched rows with dynamicTableManager: the
 * written row plus same-table rows whose formula cells changed. Read handlers share viewInternal,
 * which narrows the table permissions shown to users without CRUD or EDIT rights and adds
 * connection details as response headers.
 */
package com.lorrirel.spreadsheet.rest;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.lorrirel.base.api.LorriRelPermissionManager;
import com.lorrirel.core.api.AuditTrailManager;
import com.lorrirel.core.api.ConfigurationPersister;
import com.lorrirel.core.api.ConnectorHelper;
import com.lorrirel.core.api.DynamicTableManager;
import com.lorrirel.core.api.FormulaManager3;
import com.lorrirel.core.api.LorriRelConnector;
import com.lorrirel.core.api.Transaction;
import com.lorrirel.core.api.exception.DisabledForThisContextException;
import com.lorrirel.core.api.exception.FormulaException;
import com.lorrirel.core.api.exception.NoSchemaForThisContextException;
import com.lorrirel.core.api.exception.ReadOnlyForThisContextException;
import com.lorrirel.core.api.exception.RestErrorMessage;
import com.lorrirel.core.api.exception.RestFlowControlException;
import com.lorrirel.core.api.model.ConnectionDetails;
import com.lorrirel.core.api.model.Mode;
import com.lorrirel.core.api.model.OpenConnection;
import com.lorrirel.core.model.AbstractResult;
import com.lorrirel.core.model.query.Query;
import com.lorrirel.core.renderer2.Renderer2;
import com.lorrirel.core.renderer2.Renderer2Manager;
import com.lorrirel.dialect.api.DDLDialect;
import com.lorrirel.dialect.api.JdbcException;
import com.lorrirel.dialect.api.ResolvedDialect;
import com.lorrirel.dialect.exceptions.CircularFormulaException;
import com.lorrirel.dialect.model.DDLColumn;
import com.lorrirel.dialect.model.DDLTable;
import com.lorrirel.dialect.model.TablePerm;
import com.lorrirel.dialect.model.audittrail.Stamp;
import com.lorrirel.dialect.model.formulas.Endpoint;
import com.lorrirel.persistence.ao.SpreadsheetPersistenceManager;
import com.lorrirel.spi.models.Tuple;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

import static javax.ws.rs.core.Response.Status.BAD_REQUEST;
import static javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR;
import static org.apache.commons.lang.StringUtils.isBlank;

/**
 * Login is not required at the REST layer, so every handler calls permissionManager itself before
 * touching the database.
 */
@AnonymousAllowed
@Path("/{context}/{tablename}/data")
public class DataResource extends AbstractSpreadsheetResource {
    /**
     * Row limit that viewInternal applies when the request has no limit query parameter.
     */
    public static final long DEFAULT_PAGE = 50;
    /**
     * Upper bound on rows reread after an insert, edit or delete to return the row and its
     * formula-dependent rows to the client.
     */
    public static final long DEFAULT_UPDATED_FORMULAS = 200;
    /**
     * viewInternal writes this header as a comma-joined list of column names; insertRows and
     * editRow read it from the request to map incoming values to columns.
     */
    final public static String COL_NAMES_HEADER = "X-COL-NAMES";
    final public static String COL_TYPES_HEADER = "X-COL-TYPES";
    final public static String COL_RENDERERS_HEADER = "X-COL-RENDERERS";
    /**
     * Accepts only one or more ASCII digits, so "12" passes while "-1", "+5", "1.0" or "" are
     * rejected before any Long conversion of a key.
     */
    public static final String IS_NUMBER = "^[0-9]+$";

    /**
     * The renderer manager turns a column's renderer name or SQL type into a Renderer2, which
     * converts between request strings, SQL values and serialized audit values.
     */
    final private Renderer2Manager rendererManager;
    final private ConnectorHelper connectorHelper;
    final private DynamicTableManager dynamicTableManager;
    final private AuditTrailManager auditTrailManager;
    final private FormulaManager3 formulaManager3;
    private static final Logger log = LoggerFactory.getLogger(DataResource.class);


    /**
     * Shared dependencies go to AbstractSpreadsheetResource, which provides permissionManager,
     * connector, getContext and checkEntityName to the handlers here.
     */
    public DataResource(LorriRelPermissionManager permissionManager, SpreadsheetPersistenceManager spreadsheetPersistenceManager,
                        ConfigurationPersister configuration, LorriRelConnector connector,
                        Renderer2Manager rendererManager, ConnectorHelper connectorHelper, DynamicTableManager dynamicTableManager, AuditTrailManager auditTrailManager, FormulaManager3 formulaManager3) {
        super(permissionManager, spreadsheetPersistenceManager, configuration, connector);
        this.rendererManager = rendererManager;
        this.connectorHelper = connectorHelper;
        this.dynamicTableManager = dynamicTableManager;
        this.auditTrailManager = auditTrailManager;
        this.formulaManager3 = formulaManager3;
    }

    /**
     * Lists rows of the table with no key, filtered by columns, whereClause and orderby and paged
     * by limit and offset; no body query model is used.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response view(@PathParam("context") String contextString, @PathParam("tablename") String tablename,
                         @QueryParam("columns") String columns, @QueryParam("properties") String properties,
                         @QueryParam("whereClause") String whereClause, @QueryParam("orderby") String orderbyClause,
                         @QueryParam("limit") String limit, @QueryParam("offset") String offset,
                         @QueryParam("user-parameter-ceo-id") String ceoid,
                         @QueryParam("forcePreflight") boolean forcePreflight,
                         @QueryParam("refreshCache") boolean refreshCache,
                         @Context UriInfo uriInfo) {
        return viewInternal(contextString, tablename, null, columns, properties, whereClause, orderbyClause, limit, offset, ceoid, forcePreflight, refreshCache, uriInfo, null);
    }

    /**
     * Same read as the list endpoint, narrowed to one row by the pkvalue path segment;
     * forcePreflight and refreshCache sit before ceoid in this signature but are passed to
     * viewInternal in the same order.
     */
    @GET
    @Path("/{pkvalue}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response view(@PathParam("context") String contextString, @PathParam("tablename") String tablename, @PathParam("pkvalue") String pkvalue,
                         @QueryParam("columns") String columns, @QueryParam("properties") String properties,
                         @QueryParam("whereClause") String whereClause, @QueryParam("orderby") String orderbyClause,
                         @QueryParam("limit") String limit, @QueryParam("offset") String offset,
                         @QueryParam("forcePreflight") boolean forcePreflight,
                         @QueryParam("refreshCache") boolean refreshCache,
                         @QueryParam("user-parameter-ceo-id") String ceoid,
                         @Context UriInfo uriInfo) {
        return viewInternal(contextString, tablename, pkvalue, columns, properties, whereClause, orderbyClause, limit, offset, ceoid, forcePreflight, refreshCache, uriInfo, null);
    }

    /**
     * Returns the data using the query model sent in the body, always refreshing the cache.
     */
    @Path("/preview")
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    public Response preview(@PathParam("context") String contextString, @PathParam("tablename") String tablename,
                            @QueryParam("columns") String columns, @QueryParam("properties") String properties,
                            @QueryParam("whereClause") String whereClause, @QueryParam("orderby") String orderbyClause,
                            @QueryParam("limit") String limit, @QueryParam("offset") String offset,
                            @QueryParam("user-parameter-ceo-id") String ceoid,
                            @QueryParam("forcePreflight") boolean forcePreflight,
                            Query queryModelOverride,
                            @Context UriInfo uriInfo) {
        // A preview always passes refreshCache as true and hands the body's Query to viewInternal
        // as an override of the stored query model.
        return viewInternal(contextString, tablename, null, columns, properties, whereClause, orderbyClause, limit, offset, ceoid, forcePreflight, true, uriInfo, queryModelOverride);
    }

    /**
     * Shared read path: validates and parses the raw query strings, runs getDataWithRetry in a
     * read-only transaction, narrows permissions, and packs the result into a JSON map plus
     * headers.
     */
    Response viewInternal(String contextString, String tablename, String pkvalue,
                          String columns, String properties, String whereClause, String orderbyClause,
                          String limit, String offset,
                          String ceoid, boolean forcePreflight, boolean refreshCache, UriInfo uriInfo, Query queryModelOverride) {
        final com.lorrirel.core.model.Context context = getContext(contextString);

        // View permission and the spreadsheet license are checked before any parsing or database
        // work.
        permissionManager.checkPermissionForRest(context, LorriRelPermissionManager.Type.VIEW);
        permissionManager.checkLicenseValidForRest(tablename, LorriRelPermissionManager.LicenseType.SPREADSHEETS);

        // If the user doesn't have the perm, strip the lines and columns that he can't modify.
        final boolean canEditColumns = permissionManager.hasPermission(AuthenticatedUserThreadLocal.getUser(), context, LorriRelPermissionManager.Type.CRUD).hasPermission();
        final boolean canEditRows = permissionManager.hasPermission(AuthenticatedUserThreadLocal.getUser(), context, LorriRelPermissionManager.Type.EDIT).hasPermission();


        // A missing limit becomes DEFAULT_PAGE, such as 50, while a missing offset stays null for
        // getDataWithRetry to handle; a non-numeric limit or offset fails in Long.parseLong here,
        // outside the try below.
        final Long iLimit = limit != null ? Long.parseLong(limit) : DEFAULT_PAGE;
        Long iOffset = offset != null ? Long.parseLong(offset) : null;
        // For example "42" passes and becomes 42L, while "42a" fails this check and the request
        // ends with an error before any query.
        if (pkvalue != null && !pkvalue.matches(IS_NUMBER)) {
            throw new RestErrorMessage(INTERNAL_SERVER_ERROR, RestErrorMessage.ErrorType.INTERNAL_SYSTEM_ERROR,
                    "The primary key value must be a number").asWAE();
        }
        // With no key this stays null, and Lists.newArrayList(pkvalueL) then passes a one-element
        // list holding null rather than an empty list.
        final Long pkvalueL = pkvalue != null ? Long.valueOf(pkvalue):null;
        final List<String> colNames = Lists.newArrayList();
        // Each query parameter is flattened to its single value; Maps.transformValues builds a
        // lazy view, so a repeated parameter raises IllegalArgumentException only when that entry
        // is read, which happens inside getDataWithRetry.
        Map<String, String> allQueryParameters = Maps.transformValues(uriInfo.getQueryParameters(), new Function<List<String>, String>() {
            @Override public String apply(@Nullable List<String> strings) {
                if (strings.size() != 1) {
                    throw new IllegalArgumentException("More than one value for a query parameter");
                }
                return strings.get(0);
            }
        });
        // A blank ceo id means no user parameter is applied; a non-blank value must parse as a
        // long.
        final Long ceoidL = StringUtils.isNotBlank(ceoid) ? Long.parseLong(ceoid) : null ;
        // A blank orderby is normalised to null so getDataWithRetry sees "no ordering" rather than
        // an empty clause.
        final String orderby = StringUtils.isBlank(orderbyClause)? null : orderbyClause;
        // Connection details are read before the transaction and used only for the response
        // headers.
        final ConnectionDetails details = connector.getConnectionDetails(context);
        AbstractResult result = null;
        try {
            // The read runs in READ_ONLY mode; the callback's result is the only value carried out
            // of the transaction.
            result = connector.execute(context, Mode.READ_ONLY, new Transaction<AbstractResult>() {

                @Override
                public AbstractResult call(OpenConnection cnx) throws Exception {
                    AbstractResult abstractResult = dynamicTableManager.getDataWithRetry(cnx, tablename, queryModelOverride, allQueryParameters, ceoidL, columns, orderby, iLimit, iOffset, Lists.newArrayList(pkvalueL), whereClause, forcePreflight, refreshCache);

                    // Permissions are narrowed in two independent steps: without CRUD the list
                    // keeps only entries shared with the expansion of EDIT and Q_EDIT, and without
                    // EDIT it is then further cut to the VIEW and Q_VIEW expansion.
                    List<TablePerm> perms = abstractResult.getTableDef().getPerms();
                    if (!canEditColumns) perms = intersect(perms, TablePerm.EDIT, TablePerm.Q_EDIT);
                    if (!canEditRows) perms = intersect(perms, TablePerm.VIEW, TablePerm.Q_VIEW);
                    // The narrowed list is stored back into the table definition, which is what
                    // the client receives under "tableDef".
                    abstractResult.getTableDef().setPerms(perms);

                    return abstractResult;
                }
            });
        } catch (RestFlowControlException ex) {
            // Flow-control exceptions already know their error payload, and JDBC failures are
            // reported as SQL syntax errors carrying the message and SQL text, both with status
            // 400.
            return Response.status(Response.Status.BAD_REQUEST).entity(ex.toRestErrorMessage()).build();
        } catch(JdbcException ex) {
            return Response.status(Response.Status.BAD_REQUEST).entity(
                    new RestErrorMessage(RestErrorMessage.ErrorType.SQL_SYNTAX, ex.getMessageOnly(), ex.getSql())).build();
        } catch (WebApplicationException wae) {
            // WebApplicationException is a RuntimeException, so this catch must stay above the
            // generic one to keep the status its thrower chose.
            throw wae;
        } catch (RuntimeException ex) {
            // Any other runtime failure is logged with its stack trace and returned as 400 with a
            // message built from the exception.
            log.error("Error while runinng a query", ex);
            return Response.status(Response.Status.BAD_REQUEST).entity(
                    new RestErrorMessage(ex)).build();
        }
        // The body is a map keyed by fixed names that the client reads: data, totals, orderBy,
        // tableDef, errorMessage, userParameters, useForm, useCache, systemColumnsMode and
        // pagination.
        Map<String,Object> dataAndMetadata = Maps.newHashMap();
        dataAndMetadata.put("data", result.getData());
        dataAndMetadata.put("totals", result.getTotals());
        dataAndMetadata.put("orderBy", result.getOrderByClause());
        dataAndMetadata.put("tableDef", result.getTableDef());
        dataAndMetadata.put("errorMessage", result.getErrorMessage());
        dataAndMetadata.put("userParameters", result.getUserParameters());
        dataAndMetadata.put("useForm", result.isUseForm());
        dataAndMetadata.put("useCache", result.isUseCache());
        dataAndMetadata.put("systemColumnsMode", result.getSystemColumnsMode());
        dataAndMetadata.put("pagination", result.getPagination());

        // Column names come from the result metadata in order, so columns ID, NAME and AGE give
        // the header value "ID,NAME,AGE".
        for (DDLColumn col : result.getMetadata()) colNames.add(col.getName());
        // Besides column names, headers expose the dialect, its default identifier case, the
        // driver, mode and type of the context's connection.
        return Response.ok()
                .entity(dataAndMetadata)
                .header(COL_NAMES_HEADER, StringUtils.join(colNames, ","))
                .header("X-DIALECT", details.getDialect())
                .header("X-DIALECT_DEFAULT_CASE", connector.getDialect(context).getDefaultCase())
                .header("X-DRIVER", details.getDriver())
                .header("X-MODE", details.getMode())
                .header("X-TYPE", details.getType())
                .build();
    }

    /**
     * Both lists are expanded by TablePerm.expand and intersected with
     * CollectionUtils.intersection, which keeps each shared element as often as its smaller count;
     * the raw Collection is cast back to TablePerm.
     */
    private static List<TablePerm> intersect(List<TablePerm> original, TablePerm... permissions) {
        final Collection result = CollectionUtils.intersection(TablePerm.expand(original), TablePerm.expand(Lists.newArrayList(permissions)));
        return Lists.newArrayList((Collection<TablePerm>)result);
    }

    /**
     * Inserts one database row per element of data; each row is an array with one cell per column,
     * and only the first string of each cell is used.
     */
    @POST
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response insertRows(@PathParam("context") String contextString, @PathParam("tablename") final String tablename,
                         @HeaderParam(COL_NAMES_HEADER) String colNames, final String[][][] data) {
        final com.lorrirel.core.model.Context context = getContext(contextString);

        permissionManager.checkPermissionForRest(context, LorriRelPermissionManager.Type.EDIT);
        // An empty body is refused before any transaction is opened.
        if (data.length == 0) {
            throw new RestErrorMessage(INTERNAL_SERVER_ERROR, RestErrorMessage.ErrorType.INTERNAL_SYSTEM_ERROR,
                    String.format("The data is empty")).asWAE();
        }
        // Splits on a comma optionally followed by one space, so "NAME, AGE,CITY" gives three
        // names; a leading blank entry, such as from ",NAME", is dropped.
        final List<String> colNamesList = colNames != null ? Lists.newArrayList(colNames.split(", ?")) : Lists.<String>newArrayList();
        if (colNamesList.size() > 0 && isBlank(colNamesList.get(0))) {
            colNamesList.remove(0);
        }
        // Any header counts as provided, even an empty one, which leaves the list empty instead of
        // filling it from the table below.
        final boolean columnsProvided = colNames != null;

        // One stamp, with one user and one time, is shared by the audit entries of every row in
        // the batch.
        final Stamp stamp = new Stamp(AuthenticatedUserThreadLocal.getUsername(), Calendar.getInstance(), null);
        try {
            // All rows, the audit trail, formula runs and the reread share one READ_WRITE
            // transaction.
            Tuple<List<Long>, AbstractResult> result = connector.execute(context, Mode.READ_WRITE, new Transaction<Tuple<List<Long>, AbstractResult>>() {

                @Override
                public Tuple<List<Long>, AbstractResult> call(OpenConnection cnx) throws Exception {
                    ResolvedDialect jdbc = cnx.jdbc();
                    // The table name is checked before it is used in any dialect call.
                    checkEntityName(cnx, tablename, "a table name", false);

                    final List<Long> idsInserted = Lists.newArrayList();
                    // A set so that a row touched by formulas of several inserted rows is reread
                    // once.
                    final Set<Long> rows = Sets.newHashSet();

                    DDLTable definition = jdbc.readTableDefinition(tablename, false);
                    List<Renderer2> colRenderersObjects = Lists.newArrayList();

                    // Without a header the values are mapped to every table column except ID, in
                    // table order.
                    if (!columnsProvided) {
                        for(DDLColumn column : definition.getColumns()) {
                            // Don't bother adding the ID column, it's just not needed.
                            if (Objects.equal("ID", column.getName())) continue;
                            colNamesList.add(column.getName());
                        }
                    }
                    for (String columnName : colNamesList) {
                        // Find the column. If it's not there, this is not a good sign. Abort.
                        DDLColumn column = definition.getColumnByName(columnName);
                        if (column == null) {
                            throw new RestErrorMessage(INTERNAL_SERVER_ERROR, RestErrorMessage.ErrorType.INTERNAL_SYSTEM_ERROR,
                                    String.format("Can't find the column %s.", columnName)).asWAE();
                        }
                        // Renderers are kept parallel to colNamesList by index; -1 is passed
                        // because no result-set position applies here.
                        colRenderersObjects.add(getRenderer2(jdbc, -1, column));
                    }

                    // Index of the POSITION column in the request, or -1 when the client did not
                    // send it.
                    final int positionColumn = colNamesList.indexOf("POSITION");

                    for (String[][] row : data) {
                        // Every row must carry exactly one cell per column name.
                        if (colNamesList.size() != row.length) {
                            throw new RestErrorMessage(INTERNAL_SERVER_ERROR, RestErrorMessage.ErrorType.INTERNAL_SYSTEM_ERROR,
                                    String.format("There are %d values and %d columns provided. Something's wrong there.", row.length, colNamesList.size())).asWAE();
                        }

                        // We're inserting an empty row, grab the database id so that we can then write the data on the right row.
                        String id = jdbc.insertData(tablename, Lists.newArrayList("POSITION"), Lists.<Object>newArrayList((Object)null));
                        if (id == null) {
                            // We are in an auto increment based solution without a way to grab the primary key. Let's bail out, as we
                            // won't be able to perform the write operation anyway.
                            throw new RestErrorMessage(INTERNAL_SERVER_ERROR, RestErrorMessage.ErrorType.INTERNAL_SYSTEM_ERROR,
                                    String.format("The transaction was rolled back because the primary key wasn't returned")).asWAE();
                        }
                        // The key is assumed numeric here; Long.valueOf fails on any other string.
                        final Long idL = Long.valueOf(id);
                        final List<String> auditTrailValues = Lists.newArrayList();
                        final List<Object> arguments = Lists.newArrayList();
                        // POSITION is skipped so that arguments line up with quoteColumns(...,
                        // "POSITION"), which drops the same name; for columns NAME, POSITION, AGE
                        // only NAME and AGE are written.
                        for (int i = 0; i < row.length; i++) {
                            if (i == positionColumn) continue;

                            auditTrailValues.add(row[i][0]);
                            // Each cell's first string is converted to a SQL value by that
                            // column's renderer.
                            arguments.add(colRenderersObjects.get(i).getSqlValue(row[i][0]));
                        }
                        // If there is no data provided, the table is probably just empty (typically, no user provided columns).
                        // Moving on.
                        if (arguments.size() > 0) {
                            List<String> colsForUpdate = quoteColumns(cnx.dialect(), colNamesList, "POSITION");
                            jdbc.writeData(tablename, colsForUpdate, arguments, id);
                        }

                        // An empty string is put back at the POSITION index so the audit values
                        // again line up with colNamesList.
                        if (positionColumn != -1) auditTrailValues.add(positionColumn, "");

                        // The audit entry uses the full column list, including POSITION when sent.
                        auditTrailManager.saveInsertRow(cnx, stamp, tablename, colNamesList, definition, id, auditTrailValues);

                        idsInserted.add(idL);

                        // Formulas run for the new row with no column filter; listModifiedRows
                        // adds the new key and every same-table row whose cells changed.
                        List<Endpoint> modifiedCells = formulaManager3.runFormulas(cnx, definition, null, idL, null, false);
                        rows.addAll(listModifiedRows(modifiedCells, idL, definition));
                    }

                    // Commit comes only after every row is written, so an exception on any row
                    // ends the callback before this code commits anything.
                    cnx.jdbcWrapper().commit();

                    // Reads back at most DEFAULT_UPDATED_FORMULAS rows, picked by the collected
                    // keys, with no filter, ordering or cache refresh.
                    AbstractResult dependentData = dynamicTableManager.getDataWithRetry(cnx, tablename, null, null, null, null, null, DEFAULT_UPDATED_FORMULAS, null, Lists.newArrayList(rows), null, false, false);

                    return new Tuple<>(idsInserted, dependentData);
                }

            });
            // The Tuple carries the new keys first and the reread data second out of the
            // transaction.
            final List<Long> idsInserted = result.first();
            final AbstractResult dependentData = result.second();

            final Map<String, Object> response = Maps.newHashMap();
            response.put("insertedData", idsInserted);
            response.put("data", dependentData.getData());
            response.put("tableDef", dependentData.getTableDef());
            response.put("errorMessage", dependentData.getErrorMessage());
            // Returns 201 with the new keys under "insertedData" and the reread rows and table
            // definition.
            return Response.status(Response.Status.CREATED).entity(response).build();
        } catch (ReadOnlyForThisContextException roex) {
            // Read-only and disabled contexts both give 403 with the same text; a context whose
            // schema is missing gives 412, with the schema and context substituted into the
            // message.
            return Response.status(Response.Status.FORBIDDEN).entity("Read-only for this context").build();

        } catch (DisabledForThisContextException dftc) {
            return Response.status(Response.Status.FORBIDDEN).entity("Read-only for this context").build();

        } catch (NoSchemaForThisContextException ex) {
            return Response.status(Response.Status.PRECONDITION_FAILED).entity("No database schema $schema for this context $context".replace("$schema", ex.schema()).replace("$context", ex.context().toString())).build();
        }
    }

    /**
     * Keeps the given order, drops names listed in exclusions by exact match, and quotes the rest
     * for the dialect; for [NAME, POSITION] with exclusion POSITION the result holds only the
     * quoted NAME.
     */
    private static List<String> quoteColumns(DDLDialect dialect, List<String> colNamesList, String... exclusions) {
        List<String> exclusionList = Lists.newArrayList(exclusions);

        List<String> list = Lists.newArrayList();
        for (String colName : colNamesList) {
            if (exclusionList.contains(colName)) continue;
            list.add(dialect.quoteEntityName(colName));
        }
        return list;
    }

    /**
     * A renderer configured on the column wins; otherwise one is chosen from the column's SQL
     * type, the given index and its name.
     */
    private Renderer2 getRenderer2(ResolvedDialect jdbc, int columnIndex, DDLColumn column) {
        Renderer2 renderer = rendererManager.getRenderer2(column.getRenderer());
        if (renderer == null) {
            renderer = rendererManager.getRenderer2(columnIndex, jdbc.toSqlType(column.getType()), column.getName());
        }
        return renderer;
    }

    /**
     * Updates one row by key; data holds one cell per column, and each cell's first string is the
     * new value.
     */
    @PUT
    @Path("/{pkvalue}")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response editRow(@PathParam("context") String contextString, @PathParam("tablename") final String tablename, @PathParam("pkvalue") final String pkvalue,
                      @HeaderParam(COL_NAMES_HEADER) String colNames, final String[][] data) {
        final com.lorrirel.core.model.Context context = getContext(contextString);

        permissionManager.checkPermissionForRest(context, LorriRelPermissionManager.Type.EDIT);
        if (pkvalue != null && !pkvalue.matches(IS_NUMBER)) {
            throw new RestErrorMessage(INTERNAL_SERVER_ERROR, RestErrorMessage.ErrorType.INTERNAL_SYSTEM_ERROR,
                    "The primary key value must be a number").asWAE();
        }
        final Long pkvalueL = pkvalue != null ? Long.valueOf(pkvalue):null;
        // Same header parsing as insertRows, but a leading blank entry is not removed here.
        final List<String> colNameList = colNames != null ? Lists.newArrayList(colNames.split(", ?")) : Lists.<String>newArrayList();
        // Counts that match mean the header is used; no header with a non-empty body leaves the
        // list empty so it is filled from the table below.
        final boolean columnsProvided = data.length == colNameList.size();
        // A header whose name count differs from the value count is refused before the transaction
        // opens.
        if (!columnsProvided && ! colNameList.isEmpty()) {
            throw new RestErrorMessage(INTERNAL_SERVER_ERROR, RestErrorMessage.ErrorType.INTERNAL_SYSTEM_ERROR,
                    String.format("The columns provided are wrong. %d names, %d values.", colNameList.size(), data.length)).asWAE();
        }

        try {
            AbstractResult result = connector.execute(context, Mode.READ_WRITE, new Transaction<AbstractResult>() {

                @Override
                public AbstractResult call(OpenConnection cnx) throws Exception {
                    List<Renderer2> colRenderersObjects = Lists.newArrayList();
                    ResolvedDialect jdbc = cnx.jdbc();
                    checkEntityName(cnx, tablename, "a table name", false);

                    DDLTable table = jdbc.readTableDefinition(tablename, false);
                    // A missing table definition ends the request with an error naming the table.
                    if (table == null)  {
                        throw new RestErrorMessage(INTERNAL_SERVER_ERROR, RestErrorMessage.ErrorType.INTERNAL_SYSTEM_ERROR,
                                String.format("Can't find the table %s.", tablename))
                                .asWAE();
                    }

                    // Without a header the values map to every table column except ID, in table
                    // order.
                    if (!columnsProvided) {
                        for(DDLColumn column : table.getColumns()) {
                            // Don't bother adding the ID column, it's just not needed.
                            if (Objects.equal("ID", column.getName())) continue;
                            colNameList.add(column.getName());
                        }
                    }

                    for (String columnName : colNameList) {
                        // Find the column. If it's not there, this is not a good sign. Abort.
                        DDLColumn column = table.getColumnByName(columnName);
                        if (column == null) {
                            throw new RestErrorMessage(INTERNAL_SERVER_ERROR, RestErrorMessage.ErrorType.INTERNAL_SYSTEM_ERROR,
                                    String.format("Can't find the column %s.", columnName)).asWAE();
                        }
                        colRenderersObjects.add(getRenderer2(jdbc, -1, column));
                    }
                    // After filling, the number of names must equal the number of values.
                    if (colNameList.size() != data.length) {
                        throw new RestErrorMessage(INTERNAL_SERVER_ERROR, RestErrorMessage.ErrorType.INTERNAL_SYSTEM_ERROR,
                                String.format("There are %d values provided and %d columns in the table. Something's wrong there.", data.length, table.getColumns().size())).asWAE();
                    }

                    // When POSITION is among the columns its raw value is kept as row metadata and
                    // a reindex is requested for the formula run.
                    String rowMetadata = null;
                    boolean forceReindex = false;

                    final List<Object> arguments = Lists.newArrayList();
                    for (int i = 0; i < data.length; i++) {
                        if (Objects.equal(colNameList.get(i), "POSITION")) {
                            forceReindex = true;
                            rowMetadata = data[i][0];
                        }
                        // Unlike insertRows, POSITION stays in arguments here, so it is written
                        // like any other column.
                        arguments.add(colRenderersObjects.get(i).getSqlValue(data[i][0]));
                    }

                    // Save the audit trail now, we gotta find it before it's gone !
                    saveAuditTrail(cnx, table, colRenderersObjects, colNameList, arguments, pkvalue);

                    // No exclusions are passed, so every requested column, POSITION included, is
                    // quoted and written.
                    List<String> quotedColNameList = quoteColumns(cnx.dialect(), colNameList);
                    // writeData returns the number of rows changed; anything but exactly one ends
                    // the request before formulas run or anything is committed.
                    Integer count = jdbc.writeData(tablename, quotedColNameList, arguments, pkvalue);

                    if (count != 1) {
                        throw new RestErrorMessage(INTERNAL_SERVER_ERROR, RestErrorMessage.ErrorType.INTERNAL_SYSTEM_ERROR,
                                String.format("The transaction was rolled back because %d rows would have been modified.", count)).asWAE();

                    }
                    // After a POSITION change every column is passed as null to trigger full
                    // recalculation with reindex; otherwise only the written columns are passed.
                    List<Endpoint> modifiedCells = formulaManager3.runFormulas(cnx, table, (rowMetadata != null || forceReindex)? null : colNameList, pkvalueL, rowMetadata, forceReindex);
                    List<Long> modifiedRows = listModifiedRows(modifiedCells, pkvalueL, table);

                    // Commit comes after the update and formula run, and before the reread of
                    // affected rows.
                    cnx.jdbcWrapper().commit();

                    AbstractResult updatedData = dynamicTableManager.getDataWithRetry(cnx, tablename, null, null, null, null, null, DEFAULT_UPDATED_FORMULAS, null, modifiedRows, null, false, false);

                    // An empty reread is treated as an error, with the expected count taken from
                    // modifiedRows.
                    if (updatedData.getData().size() < 1) {
                        throw new RestErrorMessage(INTERNAL_SERVER_ERROR, RestErrorMessage.ErrorType.INTERNAL_SYSTEM_ERROR,
                                "XXX rows were returned when YYY was expected".replace("XXX", Integer.toString(updatedData.getData().size())).replace("YYY", Integer.toString(modifiedRows.size()))).asWAE();
                    }

                    return updatedData;
                }

            });
            final Map<String, Object> response = Maps.newHashMap();
            response.put("data", result.getData());
            response.put("totals", result.getTotals());
            response.put("tableDef", result.getTableDef());
            response.put("errorMessage", result.getErrorMessage());
            // A successful update answers 206 with the reread rows, totals and table definition.
            return Response.status(206).entity(response).build();
        } catch (final CircularFormulaException|FormulaException ex) {
            // Log errors in the console but don't pollute the console when the root cause of the problem is a user issue.
            if (ex instanceof FormulaException) {
                // Formula exceptions carry their own error payload; circular references are logged
                // at debug level and returned as 400 FORMULA_ERROR.
                FormulaException fex = (FormulaException)ex;
                throw fex.toRestErrorMessage().asWAE();
            } else {
                String message = ex.getMessage();
                if (log.isDebugEnabled()) {
                    log.debug("Error while saving a formula", ex);
                }
                throw new RestErrorMessage(BAD_REQUEST, RestErrorMessage.ErrorType.FORMULA_ERROR, message) {
                    // The anonymous subclass keeps the offending endpoint from the circular
                    // formula exception as a field of the error message.
                    final private Endpoint endpoint = ((CircularFormulaException)ex).getEndpoint();

                }.asWAE();
            }
        }
    }

    /**
     * The starting key is always first; only endpoints in the same table as table are added, and
     * duplicates are kept. For key 5 with changed cells at rows 7 and 5 of this table, the result
     * is [5, 7, 5].
     */
    public static List<Long> listModifiedRows(List<Endpoint> modifiedCells, Long pkvalueL, DDLTable table) {
        List<Long> results = Lists.newArrayList();
        results.add(pkvalueL);
        final String tableName = table.getName();
        for (Endpoint endpoint : modifiedCells) {
            if (Objects.equal(tableName, endpoint.getTableName())) {
                results.add(endpoint.getRowId());
            }
        }
        return results;
    }

    /**
     * Reads the stored values of the written columns, then saves one update entry per column whose
     * serialized new value differs from the stored one; the key is parsed as an int here.
     */
    private void saveAuditTrail(OpenConnection cnx, DDLTable table, List<Renderer2> colRenderersObjects, List<String> colNamesList, List<Object> values, String pkvalue) {
        String user = AuthenticatedUserThreadLocal.getUsername();
        Calendar timestamp = GregorianCalendar.getInstance();
        Stamp stamp = new Stamp(user, timestamp, null);

        // This read must happen before writeData, or the comparison would see the new values.
        List<Pair<DDLColumn, String>> oldValues = getValues(cnx, table, colNamesList, pkvalue);

        for (int i = 0; i < colNamesList.size(); i++) {
            DDLColumn col = table.getColumnByName(colNamesList.get(i));
            Renderer2 renderer = colRenderersObjects.get(i);
            DDLColumn.DataType dataType = col.getType();

            Object newValue = values.get(i);
            String oldValueString = findValueForColumn(oldValues, col.getName());
            // The new value is serialized by the same renderer that produced the SQL value, so
            // unchanged cells compare equal as strings.
            String newValueString = renderer.serialize(dataType, newValue);
            if (Objects.equal(oldValueString, newValueString)) continue; // No difference, not logging the modification

            auditTrailManager.saveUpdate(cnx, stamp, table.getName(), colNamesList.get(i), Integer.parseInt(pkvalue), dataType, oldValueString, newValueString);
        }
    }

    /**
     * Linear search by column name; a missing column raises a RuntimeException.
     */
    private String findValueForColumn(List<Pair<DDLColumn, String>> oldValues, String name) {
        for (Pair<DDLColumn, String> pair : oldValues) {
            if (Objects.equal(pair.getKey().getName(), name)) return pair.getValue();
        }
        throw new RuntimeException("A column with name " + name + " is expected.");
    }

    /**
     * Drops the first entry of the three parallel lists only when all are non-empty and the first
     * name is exactly ID, so they stay aligned.
     */
    private void stripIdColumn(List<String> colNamesList,  List<String> colTypesList, List<String> colRenderersList) {
        if (colNamesList.isEmpty() || colTypesList.isEmpty() || colRenderersList.isEmpty()) return;
        if (Objects.equal(colNamesList.get(0), "ID")) {
            colNamesList.remove(0);
            colTypesList.remove(0);
            colRenderersList.remove(0);
        }
    }


    /**
     * Reads one row by key and pairs each result column with its definition and raw string value;
     * with null columns the definition is reread with the flag set to true and every column is
     * selected.
     */
    private List<Pair<DDLColumn, String>> getValues(OpenConnection cnx, DDLTable table, List<String> columns, String pkvalue) {
        if (columns == null) {
            table = cnx.jdbc().readTableDefinition(table.getName(), true);
        }

        // Copied to a final local so the anonymous extractor can use the possibly reread
        // definition.
        final DDLTable tableCopy = table;
        final String selectFields = columns != null ? StringUtils.join(quoteColumns(cnx.dialect(), columns), ", ") : "*";
        final String tableName = table.getName();
        return cnx.jdbc().readData(table.getName(), selectFields, null, null, null, null, pkvalue, new ResultSetExtractor() {

            @Override
            public List<Pair<DDLColumn, String>> extractData(ResultSet rs) throws SQLException, DataAccessException {
                // Only the first row is read; no row for the key is an error.
                if (!rs.next())
                    throw new IllegalStateException("Can't fetch values for the audit trail before updating the row " + tableName + "#" + pkvalue);

                List<Pair<DDLColumn, String>> result = Lists.newArrayList();
                int colCount = rs.getMetaData().getColumnCount();
                // JDBC columns are numbered from 1, so the renderer fallback receives i-1 as the
                // index.
                for (int i = 1 ; i <= colCount ; i++) {
                    final String colName = rs.getMetaData().getColumnName(i);
                    final DDLColumn ddl = tableCopy.getColumnByName(colName);
                    // Each result column must exist in the table definition.
                    if (ddl == null) {
                        throw new IllegalStateException("No ddl for column " + colName + " at 0-based index " + i);
                    }
                    Renderer2 renderer = rendererManager.getRenderer2(ddl.getRenderer());
                    if (renderer == null) renderer = rendererManager.getRenderer2(i-1, rs.getMetaData().getColumnType(i), colName);
                    if (renderer == null) throw new IllegalArgumentException("No renderer for column " + colName);

                    // Stored values are read as raw strings through the renderer, for audit
                    // comparison and deletion records.
                    String value = renderer.getRawValueFromResultSet(rs, colName);

                    result.add(new ImmutablePair<>(ddl, value));
                }
                return result;
            }
        });
    }

    /**
     * Deletes one row by key, records it in the audit trail when enabled, reruns formulas and
     * returns the affected rows.
     */
    @DELETE
    @Path("/{pkvalue}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response deleteRow(@PathParam("context") String contextString, @PathParam("tablename") final String tablename,
            @PathParam("pkvalue") final String pkvalue) {
        final com.lorrirel.core.model.Context context = getContext(contextString);
        permissionManager.checkPermissionForRest(context, LorriRelPermissionManager.Type.EDIT);

        // Unlike the other handlers, a non-numeric key here gives 400 with a configuration error
        // type.
        if (pkvalue != null && !pkvalue.matches(IS_NUMBER)) {
            throw new RestErrorMessage(Response.Status.BAD_REQUEST, RestErrorMessage.ErrorType.CONFIG_ERROR,
                    "The primary key value must be a number", null).asWAE();
        }
        final Stamp stamp = new Stamp(AuthenticatedUserThreadLocal.getUsername(), Calendar.getInstance(), null);
        AbstractResult result = connector.execute(context, Mode.READ_WRITE, new Transaction<AbstractResult>() {

            @Override
            public AbstractResult call(OpenConnection cnx) throws Exception {
                ResolvedDialect jdbc = cnx.jdbc();

                checkEntityName(cnx, tablename, "a table name", false);

                // The definition is read before deletion because the formula run needs it
                // afterwards.
                DDLTable table = jdbc.readTableDefinition(tablename, false);

                if (auditTrailManager.isAuditTrailEnabled(cnx)) {
                    // A bare DDLTable with only the name is passed with null columns, so getValues
                    // rereads the full definition and snapshots every column before removal.
                    List<Pair<DDLColumn, String>> values = getValues(cnx, new DDLTable(tablename), null, pkvalue);
                    auditTrailManager.saveLineDeletion(cnx, stamp, tablename, values);
                }
                // Exactly one row must be removed; zero rows gives 404 naming the key and table.
                if (1 != jdbc.removeData(tablename, pkvalue)) {
                    throw new RestErrorMessage(Response.Status.NOT_FOUND, RestErrorMessage.ErrorType.CONFIG_ERROR,
                            String.format("Can't find element with primary key %s in %s.", pkvalue, tablename), null).asWAE();
                }
                Long pkvalueL = Long.valueOf(pkvalue);
                // Formulas rerun for the deleted key; the key itself stays in modifiedRows.
                List<Endpoint> modifiedCells = formulaManager3.runFormulas(cnx, table, null, pkvalueL, null, false);
                List<Long> modifiedRows = listModifiedRows(modifiedCells, pkvalueL, table);

                // Commit after deletion and formulas, then reread the affected rows.
                cnx.jdbcWrapper().commit();

                return dynamicTableManager.getDataWithRetry(cnx, tablename, null, null, null, null, null, DEFAULT_UPDATED_FORMULAS, null, modifiedRows, null, false, false);
            }

        });

        final Map<String, Object> response = Maps.newHashMap();
        response.put("data", result.getData());
        response.put("tableDef", result.getTableDef());
        response.put("errorMessage", result.getErrorMessage());
        // The delete answer is 201 with reread data, table definition and any error message.
        return Response.status(Response.Status.CREATED).entity(response).build();
    }

    /**
     * A Guava Function that looks up a Renderer2 by name through rendererManager.
     */
    private Function<String, Renderer2> fetchRenderers2() {
        return new Function<String, Renderer2>() {
            @Override public Renderer2 apply(@Nullable String input) {
                return rendererManager.getRenderer2(input);
            }
        };
    }

    /**
     * Converts each row of string lists to the String[][][] form and delegates to the array
     * overload.
     */
    public static String toString(List<List<String>[]> data) {
        String[][][] result = new String[data.size()][][];
        for (int i = 0; i < result.length; i++) {
            List<String>[] dataRow = data.get(i);
            String[][] row = new String[dataRow.length][];
            for (int j = 0; j < dataRow.length; j++) {
                row[j] = dataRow[j].toArray(new String[dataRow[j].size()]);
            }
            result[i] = row;
        }
        return toString(result);
    }

    /**
     * Prints rows on their own lines with cells in brackets; for one row of cells [a, b] and [c]
     * the result is "[", newline, "[[a, b], [c]]", newline, "]".
     */
    public static String toString(String[][][] data) {
        // A null array is printed as the text "null".
        if (data == null) return "null";

        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < data.length; i++) {
            sb.append("\n[");
            for (int j = 0; j < data[i].length; j++) {
                if (j != 0) sb.append(", ");
                sb.append("[").append(StringUtils.join(data[i][j], ", ")).append("]");
            }
            sb.append("]");
        }
        sb.append("\n]");
        return sb.toString();
    }
}
