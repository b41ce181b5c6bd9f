/*
 * Opens a spreadsheet in a space for editing. doView validates the space and id, redirects query
 * ids and joint tables to their own editors, and checks the Spreadsheets license and view
 * permission. It then loads the table in a read-only transaction. Known context exceptions become
 * action errors, and any others propagate. When the audittrail tab is selected, it also builds an
 * AuditTrailPage filtered to this spreadsheet, reusing the audit trail action's paging and link
 * logic.
 */
package com.lorrirel.spreadsheet.web;

import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.extras.common.log.Logger;
import com.atlassian.user.User;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableMap;
import com.lorrirel.base.api.LorriRelPermissionManager;
import com.lorrirel.base.utils.UriBuilder;
import com.lorrirel.core.api.AuditTrailManager;
import com.lorrirel.core.api.DynamicTableManager;
import com.lorrirel.core.api.LorriRelConnector;
import com.lorrirel.core.api.Transaction;
import com.lorrirel.core.api.exception.DisabledForThisContextException;
import com.lorrirel.core.api.exception.NoSchemaForThisContextException;
import com.lorrirel.core.api.exception.ReadOnlyForThisContextException;
import com.lorrirel.core.api.model.Mode;
import com.lorrirel.core.api.model.OpenConnection;
import com.lorrirel.core.model.Context;
import com.lorrirel.core.model.query.AbstractDynamicTable;
import com.lorrirel.core.model.query.DTJointTable;
import com.lorrirel.dialect.exceptions.FlowControlException;
import com.lorrirel.dialect.model.TablePerm;
import com.lorrirel.spi.utils.LorriRelUtils;

import org.apache.commons.lang3.StringUtils;

public class SpreadsheetEditorAction extends AbstractSpaceAction {

	private static final Logger.Log log = Logger.getInstance(SpreadsheetEditorAction.class);
	private LorriRelConnector connector;
	private LorriRelPermissionManager lorriRelPermissionManager;
	private DynamicTableManager dynamicTableManager;
    private AuditTrailManager auditTrailManager;
	private String spreadsheetId;
	private AbstractDynamicTable spreadsheet;
	private String create;

	private String redirectUrl;
	private String permissionLevel = TablePerm.CONTEXT_ADMIN.toString();


	// tabs
	private String tab;
	/**
	 * Audit trail filters, used only when tab is audittrail; null values fall back to the defaults
	 * applied inside AuditTrailPage.
	 */
	String column;
	Integer row;
	String author;
	Boolean groupBySession;
	Integer limit;
	Integer offset;
	private AuditTrailAction.AuditTrailPage auditTrail;

	/**
	 * Order matters. The QUERY- redirect comes before the license check, so query ids are
	 * redirected without the Spreadsheets license. Joint tables are redirected only after the
	 * license check, the permission check and a successful load.
	 */
	public String doView() {

		if (getSpace() == null) {
			addActionError("The space doesn't exist");
			return ERROR;
		}
		if (StringUtils.isBlank(spreadsheetId)) {
			addActionError(getText("com.lorrirel.lorrirel-plugin.spreadsheet.editor.id.missing"));
			return ERROR;
		}
		if (spreadsheetId.startsWith("QUERY-")) {
			// Strips the prefix for the query editor. Example: QUERY-42 gives queryId 42.
			redirectUrl = new UriBuilder("/lorrirel-base-plugin/query-editor.action")
				.put("key", getSpaceKey())
				.put("queryId", spreadsheetId.substring("QUERY-".length()))
				.getUrl();
			return "redirect";
		}

		// Requires the Spreadsheets license; otherwise point to the plugin manager
		if (lorriRelPermissionManager.getLicenseType() != LorriRelPermissionManager.LicenseType.SPREADSHEETS) {
			addActionError("You cannot use the editor because the license for Spreadsheets is not installed.");
			redirectUrl = "/plugins/servlet/upm#manage/com.lorrirel.lorrirel-plugin";
			return ERROR;
		}


		User currentUser = AuthenticatedUserThreadLocal.getUser();
		final Context context = context();


		LorriRelPermissionManager.HasPermission permission = lorriRelPermissionManager.hasPermission(currentUser, context, LorriRelPermissionManager.Type.VIEW);
		if (!permission.hasPermission()) {
			addActionError("You need permissions on this space to view this spreadsheet");
			return ERROR;
		}

		try {
			// The returned table is kept in the field for the view and for getSpreadsheetAsJson.
			spreadsheet = connector.execute(context, Mode.READ_ONLY, new Transaction<AbstractDynamicTable>() {
				@Override
				public AbstractDynamicTable call(OpenConnection cnx) throws Exception {
					return dynamicTableManager.getAbstractDT(cnx, spreadsheetId, null, null, null);
				}
			});

			if (spreadsheet instanceof DTJointTable) {
				redirectUrl = new UriBuilder("/lorrirel-base-plugin/joint-table-editor.action")
					.put("key", getSpaceKey())
					.put("queryId", spreadsheetId)
					.getUrl();
				return "redirect";
			}

		} catch (DisabledForThisContextException ex) {
			addActionError("The data is disabled for this space");
			return ERROR;

		} catch (NoSchemaForThisContextException ex) {
			addActionError("There is no schema for this space");
			return ERROR;

		} catch (ReadOnlyForThisContextException ex) {
			addActionError("The database is read-only for this space");
			return ERROR;

		} catch (FlowControlException fce) {
			addActionError(fce.getMessage());
			return ERROR;

		}

		// A blank tab, including null, defaults to the data tab.
		if (StringUtils.isBlank(tab)) {
			tab = "data";
		}

		if (Objects.equal(tab, "audittrail")){
			// The spreadsheet id is passed as the table filter. spreadsheetId and tab go in as
			// extra parameters, so paging and filter links return to this tab of the same
			// spreadsheet.
			auditTrail = new AuditTrailAction.AuditTrailPage(context, getSpaceKey(), spreadsheetId, column, row, author, groupBySession, limit, offset)
				.initialize(auditTrailManager, connector, "/lorrirel-base-plugin/spreadsheet-editor.action", ImmutableMap.<String, Object>of("spreadsheetId", spreadsheetId, "tab", "audittrail"));
		}

		return INPUT;
	}

	private Context context(){
		return Context.bySpace(null, getSpaceKey());
	}

	public String getContextString() {
		return context().asString();
	}

	public void setSpreadsheetId(String spreadsheetId) {
		this.spreadsheetId = spreadsheetId;
	}

	public String getSpreadsheetId() {
		return spreadsheetId;
	}

	public AbstractDynamicTable getSpreadsheet() {
		return spreadsheet;
	}

	/**
	 * Serializes the spreadsheet's DDL with the shared Gson instance. It needs doView to have
	 * loaded the spreadsheet; otherwise it throws NullPointerException.
	 */
	public String getSpreadsheetAsJson() {
		return LorriRelUtils.gson().toJsonTree(spreadsheet.getDDL()).toString();
	}

	private ImmutableMap.Builder<String, Object> map() {
		return ImmutableMap.builder();
	}

	public void setConnector(LorriRelConnector connector) {
		this.connector = connector;
	}

	public String getCreate() {
		return create;
	}

	public void setCreate(String create) {
		this.create = create;
	}

	public String getRedirectUrl() {
		return redirectUrl;
	}

	public void setRedirectUrl(String redirectUrl) {
		this.redirectUrl = redirectUrl;
	}

	public String getHintLink() {
		// Returns the same value as getRedirectUrl, which is set on a license failure or a
		// redirect.
		return redirectUrl;
	}

	public String getTab() {
		return tab;
	}

	public void setTab(String tab) {
		this.tab =tab;
	}

	public void setLorriRelPermissionManager(LorriRelPermissionManager lorriRelPermissionManager) {
		this.lorriRelPermissionManager = lorriRelPermissionManager;
	}

	public void setDynamicTableManager(DynamicTableManager dynamicTableManager) {
		this.dynamicTableManager = dynamicTableManager;
	}

    public void setAuditTrailManager(AuditTrailManager auditTrailManager) {
        this.auditTrailManager = auditTrailManager;
    }

    public String getPermissionLevel() {
		return permissionLevel;
	}

	public AuditTrailAction.AuditTrailPage getAuditTrail() {
		return auditTrail;
	}

	public void setColumn(String column) {
		this.column = column;
	}

	public void setRow(Integer row) {
		this.row = row;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	/**
	 * Takes a Boolean, so an absent value stays null and AuditTrailPage treats it as false.
	 */
	public void setGroupBySession(Boolean groupBySession) {
		this.groupBySession = groupBySession;
	}

	public void setLimit(Integer limit) {
		this.limit = limit;
	}

	public void setOffset(Integer offset) {
		this.offset = offset;
	}
}
