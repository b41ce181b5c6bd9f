/*
 * Serves the REST endpoints under /{context} that list, read, create, duplicate, relabel, retotal
 * and delete spreadsheets. Each handler first resolves the context and checks the caller's
 * permission, and write handlers also check the spreadsheet license. The database work runs in a
 * Transaction passed to connector.execute in READ_ONLY or READ_WRITE mode. Context-level failures
 * (read-only, disabled, missing schema) are turned into HTTP status responses. Writes record an
 * audit-trail entry with a Stamp built from the current user and time, and publish a table event.
 * The package-private managers are also used by CreateOrUpdateTransaction. checkMetacolumns
 * enforces that every created table starts with ID then POSITION.
 */
package com.lorrirel.spreadsheet.rest;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.event.api.EventPublisher;
import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.JsonElement;
import com.lorrirel.base.api.LorriRelPermissionManager;
import com.lorrirel.core.api.AuditTrailManager;
import com.lorrirel.core.api.ConfigurationPersister;
import com.lorrirel.core.api.ConnectorHelper;
import com.lorrirel.core.api.DynamicTableManager;
import com.lorrirel.core.api.FormulaManager2;
import com.lorrirel.core.api.LorriRelConnector;
import com.lorrirel.core.api.QueryPersistenceManager;
import com.lorrirel.core.api.Transaction;
import com.lorrirel.core.api.TransactionVoid;
import com.lorrirel.core.api.exception.DisabledForThisContextException;
import com.lorrirel.core.api.exception.NoSchemaForThisContextException;
import com.lorrirel.core.api.exception.ReadOnlyForThisContextException;
import com.lorrirel.core.api.exception.RestErrorMessage;
import com.lorrirel.core.api.exception.RestFlowControlException;
import com.lorrirel.core.api.model.ConnectionDetails;
import com.lorrirel.core.api.model.Mode;
import com.lorrirel.core.api.model.OpenConnection;
import com.lorrirel.core.api.model.events.TableCreatedEvent;
import com.lorrirel.core.api.model.events.TableRemovedEvent;
import com.lorrirel.core.api.model.events.TableStructureChangeEvent;
import com.lorrirel.core.core.LorriRelBuildInfo;
import com.lorrirel.core.model.Context;
import com.lorrirel.core.model.joints.JointTable;
import com.lorrirel.core.model.query.AbstractDynamicTable;
import com.lorrirel.core.model.query.DTJointTable;
import com.lorrirel.core.model.query.DTQuery;
import com.lorrirel.core.model.query.Query;
import com.lorrirel.dialect.api.CapabilityEntities;
import com.lorrirel.dialect.api.DDLDialect;
import com.lorrirel.dialect.api.JdbcException;
import com.lorrirel.dialect.model.DDLColumn;
import com.lorrirel.dialect.model.DDLTable;
import com.lorrirel.dialect.model.TotalColumn;
import com.lorrirel.dialect.model.audittrail.Stamp;
import com.lorrirel.persistence.ao.SpreadsheetPersistenceManager;
import com.lorrirel.spi.models.Tuple;
import com.lorrirel.spi.utils.LorriRelUtils;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;

@Path("/{context}")
public class RootResource extends AbstractSpreadsheetResource {
	
	private final ConnectorHelper connectorHelper;
	/**
	 * Left package-private so CreateOrUpdateTransaction, in the same package, can reach these
	 * managers through its RootResource reference.
	 */
	final FormulaManager2 formulaManager;
	final DynamicTableManager dynamicTableManager;
	final EventPublisher eventPublisher;
	final AuditTrailManager auditTrailManager;
	private final QueryPersistenceManager queryPersistenceManager;


	public RootResource(
			LorriRelPermissionManager permissionManager,
			SpreadsheetPersistenceManager spreadsheetPersistenceManager, 
			ConfigurationPersister configuration, 
			LorriRelConnector connector,
			ConnectorHelper connectorHelper,
			FormulaManager2 formulaManager,
			DynamicTableManager dynamicTableManager,
			EventPublisher eventPublisher,
			AuditTrailManager auditTrailManager,
			QueryPersistenceManager queryPersistenceManager) {
		super(permissionManager, spreadsheetPersistenceManager, configuration, connector);
		this.connectorHelper = connectorHelper;
		this.formulaManager = formulaManager;
		this.dynamicTableManager = dynamicTableManager;
		this.eventPublisher = eventPublisher;
		this.auditTrailManager = auditTrailManager;
		this.queryPersistenceManager = queryPersistenceManager;
	}

	/**
	 * Lists the context's spreadsheet names as a JSON array and describes the connection in X-*
	 * response headers. With empty=true, the name lookup is skipped, but the headers are still
	 * filled from the connection details.
	 */
	@GET
	public Response list(
			@PathParam("context") final String contextString, 
			@QueryParam("empty") boolean empty) {
		Context context = super.getContext(contextString);

		permissionManager.checkPermissionForRest(context, LorriRelPermissionManager.Type.VIEW);

		List<Tuple.Truple<String, String, CapabilityEntities.EntityType>> entities;
		if (empty) {
			entities = Lists.newArrayList();
		} else {
			entities = spreadsheetPersistenceManager.findAllNames(context);
		}
		
		ConnectionDetails details = connector.getConnectionDetails(context);

		// Each Truple is turned into an array before serialisation, so the client receives nested
		// arrays rather than objects.
		JsonElement json = LorriRelUtils.gson().toJsonTree(Tuple.Truple.asArray(entities));
		return Response
				.ok(json.toString())
				.header("X-DIALECT", details.getDialect())
				.header("X-DIALECT_DEFAULT_CASE", connector.getDialect(context).getDefaultCase())
				.header("X-DRIVER", details.getDriver())
				.header("X-MODE", details.getMode())
				.header("X-DARK-FEATURES", StringUtils.join(LorriRelBuildInfo.INSTANCE.getDarkFeatures(), ","))
				.header("X-TYPE", details.getType())
				.build();
	}

	/**
	 * Returns the table definition and its current totals. Although the transaction is read-only,
	 * this handler requires EDIT permission rather than VIEW.
	 */
	@GET
	@Path("/{tablename}")
	@Produces("application/json")
	public Response get(@PathParam("context") final String contextString,
			@PathParam("tablename") final String tablename) {
		final Context context = super.getContext(contextString);

		permissionManager.checkPermissionForRest(context, LorriRelPermissionManager.Type.EDIT);

		Map<String, Object> result;
		try {
			result = connector.execute(context, Mode.READ_ONLY, new Transaction<Map<String, Object>>() {
				@Override
				public Map<String, Object> call(OpenConnection cnx) throws Exception {
					checkEntityName(cnx, tablename, "a table name", false);
					
					AbstractDynamicTable abstractDynamicTable = dynamicTableManager.getAbstractDT(cnx, tablename, null, null, null);
					Tuple<JdbcException, List<Tuple.Truple<Integer, String, String>>> totals = formulaManager
							.getTotals(cnx.jdbc(), abstractDynamicTable);
					Map<String, Object> result = Maps.newHashMap();
					result.put("tableDef", abstractDynamicTable.getDDL());
					result.put("totals", totals.second());
					// A totals failure does not fail the request. The definition and whatever
					// totals came back are still returned, with an added errorMessage entry.
					final JdbcException exception = totals.first();
					if (exception != null) {
						String message = "Error while rendering totals: " + exception.getMessageOnly();
						result.put("errorMessage", message);
					}
					return result;
				}});
		} catch (NoSchemaForThisContextException ex) {
			// The message is built by replacing the $schema and $context placeholders with values
			// taken from the exception.
			return Response.status(Response.Status.PRECONDITION_FAILED).entity("No database schema $schema for this context $context"
					.replace("$schema", ex.schema())
					.replace("$context", ex.context().toString())).build();
		} catch (DisabledForThisContextException ex) {
			return Response.status(Response.Status.PRECONDITION_FAILED).entity("Context $context is disabled"
					.replace("$context", ex.context().toString())).build();
        } catch (RestFlowControlException fce) {
            return fce.toRestErrorMessage().asWAE().getResponse();
		} catch (WebApplicationException ex) {
			return ex.getResponse();
		} catch (RuntimeException ex) {
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(ex.getMessage()).build();
		}
		return Response.ok().entity(result).build();
	}
	
	

	/**
	 * Creates the spreadsheet, or duplicates the spreadsheet named by
	 * <code>copyOf</code> when it is given.
	 */
	@PUT
	@Path("/{tablename}")
	@Consumes("application/json")
	@Produces("application/json")
	public Response createOrUpdate(
			@PathParam("context") final String contextString,
			@PathParam("tablename") final String tablename, 
			@QueryParam("copyOf") String copyOf,
			@QueryParam("confirm") String confirm,
			DDLTable sheet) {
		// A non-blank copyOf selects duplication. Otherwise a plain create runs, which is handed
		// an empty confirm, so an already existing table is rejected with 409.
		if (StringUtils.isNotBlank(copyOf)) {
			return duplicateSpreadsheet(contextString, tablename, copyOf, sheet);
		} else {
			return create(contextString, tablename, sheet);
		}
	}
	
	private Response create(
			final String contextString,
			final String tablename, 
			final DDLTable sheet) {
		Context context = super.getContext(contextString);
		permissionManager.checkPermissionForRest(context, LorriRelPermissionManager.Type.CRUD);
		// The license check is keyed by the table name taken from the URL.
		permissionManager.checkLicenseValidForRest(tablename, LorriRelPermissionManager.LicenseType.SPREADSHEETS);

		if (StringUtils.isBlank(sheet.getLabel())) {
			// The default label is the capitalised name, for example "budget" becomes "Budget".
			// Once set here, the transaction's own blank-label fallback no longer applies.
			sheet.setLabel(StringUtils.capitalize(sheet.getName()));
		}
		
	    // "*" only matters on the update branch of the transaction, which this empty confirm never
	    // reaches.
	    final List fieldList = Lists.newArrayList("*");
		final Stamp stamp = new Stamp(AuthenticatedUserThreadLocal.getUsername(), Calendar.getInstance(), null);

		Tuple<DDLTable, Tuple<JdbcException, List<Tuple.Truple<Integer, String, String>>>> result;
		try {
			result = connector.execute(context, Mode.READ_WRITE,
			        new CreateOrUpdateTransaction(this, sheet, tablename, "", fieldList, stamp, contextString));
		} catch (ReadOnlyForThisContextException roex) {
			return Response.status(Response.Status.FORBIDDEN).entity("Read-only for this context").build();
		} catch (DisabledForThisContextException dftc) {
			return Response.status(Response.Status.FORBIDDEN).entity("Read-only for this context").build();
		} catch (NoSchemaForThisContextException ex) {
			return Response.status(Response.Status.PRECONDITION_FAILED).entity("No schema for this context").build();
		}
		
		// The response carries the stored definition under "data" and the total rows under
		// "totals". It adds "errorMessage" only when computing totals failed.
		Map<String, Object> results = Maps.newHashMap();
		results.put("data", result.first());
    	results.put("totals", result.second().second());
    	if (result.second().first()!= null) {
    		final JdbcException exception = result.second().first();
    		String errorMessage = "Error calculating totals: " + exception.getMessageOnly();
    		results.put("errorMessage", errorMessage);
    	}
		return Response.ok().entity(results).build();
	}
	
	
	private Response duplicateSpreadsheet(
			final String contextString,
			final String tablename, 
			final String copyOf,
			final DDLTable sheet) {
		Context context = super.getContext(contextString);
		permissionManager.checkPermissionForRest(context, LorriRelPermissionManager.Type.CRUD);
		permissionManager.checkLicenseValidForRest(tablename, LorriRelPermissionManager.LicenseType.SPREADSHEETS);

		if (StringUtils.isBlank(sheet.getLabel())) {
			sheet.setLabel(StringUtils.capitalize(sheet.getName()));
		}
		
		final String newName = sheet.getName();
		// The label was already filled just above, so falling back to the name here only matters
		// when the capitalised name is itself blank.
		final String newLabel = StringUtils.isNotBlank(sheet.getLabel()) ? sheet.getLabel() : sheet.getName();
		
		final Stamp stamp = new Stamp(AuthenticatedUserThreadLocal.getUsername(), Calendar.getInstance(), null);

		Tuple<DDLTable, Tuple<JdbcException, List<Tuple.Truple<Integer, String, String>>>> result;
		try {
			result = connector.execute(context, Mode.READ_WRITE, new Transaction<Tuple<DDLTable, Tuple<JdbcException, List<Tuple.Truple<Integer, String, String>>>>>() {

				@Override
				public Tuple<DDLTable, Tuple<JdbcException, List<Tuple.Truple<Integer, String, String>>>> call(OpenConnection cnx)
						throws Exception {
					
					
					checkEntityName(cnx, newName, "a table name", true);

                    // The URL name must match the name in the JSON body, exactly as in
                    // CreateOrUpdateTransaction.
                    if (!Objects.equal(newName, tablename)) {
                        throw new RestErrorMessage(Response.Status.BAD_REQUEST, RestErrorMessage.ErrorType.CONFIG_ERROR, "The table name in the url must be the same as in the json").asWAE();
                    }
                    DDLTable result;

                    // This reads the source table named by copyOf, not the new name, and passes
                    // true rather than false as the second argument.
                    DDLTable existing = cnx.dialect().resolve(cnx.jdbcWrapper()).readTableDefinition(copyOf, true);
                    if (existing == null) {
                    	throw new RestErrorMessage(Response.Status.BAD_REQUEST, RestErrorMessage.ErrorType.CONFIG_ERROR, "The original spreadsheet can't be found").asWAE();
                    	
                    }
                    // No copy is made here: the definition just read is renamed and relabelled in
                    // place and then used as the new table's definition.
                    DDLTable newTable = existing;
                    newTable.setName(newName);
                    newTable.setLabel(newLabel);

                    // If the source definition lacks ID or POSITION at the front, they are added
                    // to the new definition before duplication.
                    checkMetacolumns(cnx, newTable);

                    // The duplicate is made first; only then are the audit entry and creation
                    // event recorded, and the new table is read back as the result.
                    cnx.jdbc().duplicateTable(copyOf, newTable);
                    auditTrailManager.saveCreateTable(cnx, stamp, newTable);
                    eventPublisher.publish(new TableCreatedEvent(contextString, newTable.getName()));
                    result = cnx.dialect().resolve(cnx.jdbcWrapper()).readTableDefinition(newTable.getName(), false);

					AbstractDynamicTable abstractDynamicTable = dynamicTableManager.getAbstractSpreadsheet(result);
					Tuple<JdbcException, List<Tuple.Truple<Integer, String, String>>> totals = formulaManager
							.getTotals(cnx.jdbc(), abstractDynamicTable);
					return Tuple.of(result, totals);

				}} );
		} catch (ReadOnlyForThisContextException roex) {
			return Response.status(Response.Status.FORBIDDEN).entity("Read-only for this context").build();
		} catch (DisabledForThisContextException dftc) {
			return Response.status(Response.Status.FORBIDDEN).entity("Read-only for this context").build();
		} catch (NoSchemaForThisContextException ex) {
			return Response.status(Response.Status.PRECONDITION_FAILED).entity("No schema for this context").build();
		}
		
		Map<String, Object> results = Maps.newHashMap();
		results.put("data", result.first());
    	results.put("totals", result.second().second());
    	if (result.second().first()!= null) {
    		final JdbcException exception = result.second().first();
    		String errorMessage = "Error calculating totals: " + exception.getMessageOnly();
    		results.put("errorMessage", errorMessage);
    	}
		return Response.ok().entity(results).build();
	}
	

	/**
	 * Replaces the totals of a table, saved query or joint table, then recomputes them. Unlike
	 * create, a totals error here is returned as a 400.
	 */
	@PUT
	@Path("/{tablename}/totals")
	@Consumes("application/json")
	@Produces("application/json")
	public Response updateTotals(
			@PathParam("context") final String contextString,
			@PathParam("tablename") final String tablename, 
			@QueryParam("user-parameter-ceo-id") String ceoid,
			@javax.ws.rs.core.Context UriInfo uriInfo,
			final List<TotalColumn> totals) {
		Context context = super.getContext(contextString);

		permissionManager.checkPermissionForRest(context, LorriRelPermissionManager.Type.CRUD);
		
		permissionManager.checkLicenseValidForRest(tablename, LorriRelPermissionManager.LicenseType.SPREADSHEETS);

		final Stamp stamp = new Stamp(AuthenticatedUserThreadLocal.getUsername(), Calendar.getInstance(), null);

		// A non-numeric value makes Long.parseLong throw NumberFormatException before any
		// transaction starts.
		final Long ceoidL = StringUtils.isNotBlank(ceoid) ? Long.parseLong(ceoid) : null;
		// Maps.transformValues returns a lazy view, so the one-value check runs only when an entry
		// is read. A parameter with two values, such as "?a=1&a=2", throws
		// IllegalArgumentException at that point, which is inside the transaction.
		final Map<String, String> allQueryParameters = Maps.transformValues(uriInfo.getQueryParameters(), new Function<List<String>, String>() {
			@Override
			public String apply(@Nullable List<String> strings) {
				if (strings.size()!=1) throw new IllegalArgumentException("More than one value for a query parameter");
				return strings.get(0);
			}});
		
		List<Tuple.Truple<Integer, String, String>> result;
		try {
			result = connector.execute(context, Mode.READ_WRITE, new Transaction<List<Tuple.Truple<Integer, String, String>>>() {
				@Override
				public List<Tuple.Truple<Integer, String, String>> call(OpenConnection cnx)
						throws Exception {
					checkEntityName(cnx, tablename, "a table name", true);
					AbstractDynamicTable abstractDynamicTable = dynamicTableManager.getAbstractDT(cnx, tablename, null, allQueryParameters, ceoidL);
					// A query or joint table stores its totals through the query persistence
					// manager. Any other kind is treated as a plain table and updated through its
					// DDL.
					if (abstractDynamicTable instanceof DTQuery) {
			    		Query query = ((DTQuery) abstractDynamicTable).getDelegate();
			    		query.setTotals(totals);
			    		queryPersistenceManager.saveQuery(context, query, true);
					} else if (abstractDynamicTable instanceof DTJointTable) {
						JointTable query = ((DTJointTable) abstractDynamicTable).getDelegate();
			    		query.setTotals(totals);
			    		queryPersistenceManager.saveJointTable(cnx, query, true);
					} else {
						DDLTable ddl = abstractDynamicTable.getDDL();
						// The copy is taken before setTotals so the audit entry has a true
						// "before" state to compare against.
						DDLTable original = ddl.copy(null);
						ddl.setTotals(totals);
						auditTrailManager.saveChangeTableMetadata(cnx, stamp, original, ddl);
					    cnx.jdbc().updateTable(ddl);
					    eventPublisher.publish(new TableStructureChangeEvent(contextString, tablename));
					}
					
                    // Totals are computed after saving. A failure is raised as a 400 SQL_SYNTAX
                    // error that carries both the database message and the SQL that failed.
                    Tuple<JdbcException, List<Tuple.Truple<Integer, String, String>>> totalsResult = formulaManager.getTotals(cnx.jdbc(), abstractDynamicTable);
                    if (totalsResult.first()!= null) {
                        throw new RestErrorMessage(Response.Status.BAD_REQUEST, RestErrorMessage.ErrorType.SQL_SYNTAX, totalsResult.first().getMessageOnly(), totalsResult.first().getSql()).asWAE();
                    }
                    return totalsResult.second();
				}});
		} catch (ReadOnlyForThisContextException roex) {
			return Response.status(Response.Status.FORBIDDEN).entity("Read-only for this context").build();
		} catch (DisabledForThisContextException dftc) {
			return Response.status(Response.Status.FORBIDDEN).entity("Read-only for this context").build();
		} catch (NoSchemaForThisContextException ex) {
			return Response.status(Response.Status.PRECONDITION_FAILED).entity("No schema for this context").build();
		}
		Map<String, Object> results = Maps.newHashMap();
    	results.put("totals", result);
		return Response.ok().entity(results).build();
	}
	
	@PUT
	@Path("/{tablename}/label")
	@Consumes("application/json")
	@Produces("application/json")
	public Response updateLabel(
			@PathParam("context") final String contextString,
			@PathParam("tablename") final String tablename, 
			final String label) {
		Context context = super.getContext(contextString);

		permissionManager.checkPermissionForRest(context, LorriRelPermissionManager.Type.CRUD);
		
		permissionManager.checkLicenseValidForRest(tablename, LorriRelPermissionManager.LicenseType.SPREADSHEETS);

		// A blank label is rejected before any connection is opened.
		if (StringUtils.isBlank(label)) {
			throw new RestErrorMessage(Response.Status.BAD_REQUEST, RestErrorMessage.ErrorType.CONFIG_ERROR, "The label can't be empty").asWAE();
		}
		final Stamp stamp = new Stamp(AuthenticatedUserThreadLocal.getUsername(), Calendar.getInstance(), null);

		DDLTable result;
		try {
			result = connector.execute(context, Mode.READ_WRITE, new Transaction<DDLTable>() {
				@Override
				public DDLTable call(OpenConnection cnx) throws Exception {
					checkEntityName(cnx, tablename, "a table name", true);
					// The stored definition is copied and only its label is changed, so the audit
					// entry records the original next to the relabelled copy.
					DDLTable original = cnx.dialect().resolve(cnx.jdbcWrapper()).readTableDefinition(tablename, false);
					DDLTable result = original.copy(null);
					result.setLabel(label);
					auditTrailManager.saveChangeTableMetadata(cnx, stamp, original, result);
				    cnx.jdbc().updateTable(result);
				    eventPublisher.publish(new TableStructureChangeEvent(contextString, tablename));
					return result;
				}});
		} catch (ReadOnlyForThisContextException roex) {
			return Response.status(Response.Status.FORBIDDEN).entity("Read-only for this context").build();
		} catch (DisabledForThisContextException dftc) {
			return Response.status(Response.Status.FORBIDDEN).entity("Read-only for this context").build();
		} catch (NoSchemaForThisContextException ex) {
			return Response.status(Response.Status.PRECONDITION_FAILED).entity("No schema for this context").build();
		}
		Map<String, DDLTable> map = ImmutableMap.of("tableDef", result);
		return Response.ok().entity(map).build();
	}
	

	/**
	 * Always throws; label and totals changes are served by the /label and /totals endpoints.
	 */
	@PATCH
	@Path("/{tablename}")
	@Consumes("application/json")
	@Produces("application/json")
	public Response partialUpdate(
			@PathParam("context") String contextString,
			@PathParam("tablename") String tablename, 
			@QueryParam("confirm") String confirm,
			@QueryParam("fields") String fields,
			final DDLTable sheet) {
		throw new NotImplementedException("This REST resource was replaced by /totals and /label.");
	}
	

	/**
	 * Drops the named entity. The dialect's entity lookup comes first; when it finds nothing, the
	 * name is handled as a table. The removal event is published only after the transaction
	 * returns normally.
	 */
	@DELETE
	@Path("/{tablename}")
	public Response delete(
			@PathParam("context") final String contextString, 
			@PathParam("tablename") final String tablename) {
		
		Context context = super.getContext(contextString);

		permissionManager.checkPermissionForRest(context, LorriRelPermissionManager.Type.CRUD);
		
		final Stamp stamp = new Stamp(AuthenticatedUserThreadLocal.getUsername(), Calendar.getInstance(), null);
		
		try {
			connector.execute(context, Mode.READ_WRITE, new TransactionVoid() {

				@Override
				public void run(OpenConnection cnx) throws Exception {
					// Could be a table or a query or anything.
					checkEntityName(cnx, tablename, "a table name", false);
					// When the name is known to the dialect as an entity, its second and first
					// fields are passed to deleteEntity, and the table branch is skipped.
					Tuple.Truple<Integer, CapabilityEntities.EntityType, String> entity = cnx.dialect().getEntity(cnx.jdbcWrapper(), null, tablename);
					if (entity != null) { 
						cnx.dialect().deleteEntity(cnx.jdbcWrapper(), entity.second(), entity.first());
					} else {
						DDLTable table = new DDLTable(tablename);
                        // A table that does not exist is reported as 304 NOT_MODIFIED with a
                        // message, rather than as 404.
                        if(!cnx.dialect().resolve(cnx.jdbcWrapper()).hasTable(table.getName())){
                            throw new RestErrorMessage(Response.Status.NOT_MODIFIED, RestErrorMessage.ErrorType.CONFIG_ERROR, "Table doesn't exist: "+tablename).asWAE();
                        }
                        // With the audit trail enabled, the drop is left to the audit manager.
                        // Otherwise the dialect drops the table itself with CASCADE.
                        if (auditTrailManager.isAuditTrailEnabled(cnx)) {
							auditTrailManager.dropTable(cnx, stamp, tablename);
						} else {
							cnx.dialect().resolve(cnx.jdbcWrapper()).dropTable(table, false, DDLDialect.DropBehaviour.CASCADE);
						}
						
					}
				}});
		} catch (ReadOnlyForThisContextException roex) {
			return Response.status(Response.Status.FORBIDDEN).entity("Read-only for this context").build();
		} catch (DisabledForThisContextException dftc) {
			return Response.status(Response.Status.FORBIDDEN).entity("Read-only for this context").build();
		}
		// Published for both branches, entity or table, since the transaction does not report
		// which one ran.
		eventPublisher.publish(new TableRemovedEvent(contextString, tablename));
		return Response.ok().entity("Entity dropped: " + tablename).build();
	}

	/**
	 * Make sure the ID and POSITION columns are the two first ones, with the right
	 * names, and add them if needed.
	 * 
	 * @param cnx
	 * @param sheet
	 */
	final void checkMetacolumns(OpenConnection cnx, DDLTable sheet) {
		// Inserts into the list returned by getColumns. For example, [A, B] becomes [ID, A, B] and
		// then [ID, POSITION, A, B], and an empty list becomes [ID, POSITION]. [A, ID] is rejected
		// because ID exists but is not first.
		List<DDLColumn> columns = sheet.getColumns();
		// POSITION is taken after ID is inserted, so it is checked at its final place.
		final DDLColumn idCol = columns.size() > 0 ? columns.get(0) : null;

		if (idCol == null || !"ID".equals(idCol.getName())) {
			// An ID column placed anywhere but first is an error rather than being moved, so the
			// check cannot add a second ID column.
			if (Iterables.any(columns, DDLColumn.withName("ID"))) {
				throw new RestErrorMessage(Response.Status.BAD_REQUEST, RestErrorMessage.ErrorType.CONFIG_ERROR, "ID column must be the first one").asWAE();
			}
			columns.add(0, new DDLColumn("ID", "#", DDLColumn.DataType.INTEGER, DDLColumn.Option.IDENTITY));
		}
		// Index 1 is read only after ID is guaranteed to sit at index 0.
		final DDLColumn positionCol = columns.size() > 1 ? columns.get(1) : null;
		// The empty branch means POSITION is already in second place and nothing needs to change.
		if (positionCol != null && "POSITION".equals(positionCol.getName())) {
		} else {
			// As with ID, a POSITION column found anywhere else is rejected instead of being
			// duplicated.
			if (Iterables.any(columns, DDLColumn.withName("POSITION"))) {
				throw new RestErrorMessage(Response.Status.BAD_REQUEST, RestErrorMessage.ErrorType.CONFIG_ERROR, "POSITION column must be the second one").asWAE();
			}
			columns.add(1, DDLColumn.getPositionColumnDDL());
		}
	}
}
