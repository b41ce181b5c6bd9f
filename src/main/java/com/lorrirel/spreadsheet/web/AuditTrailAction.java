/*
 * Serves a space's audit trail page. doView checks the Spreadsheets license, the space and the
 * user's view permission, then builds an AuditTrailPage from the request filters. AuditTrailPage
 * loads the audit-trail enabled flag and one page of change records in a single read-only
 * transaction. It then derives filter links, pagination URLs and per-record display details for
 * the view. initialize must run before any getter, because records and parameters are set only
 * there; the spreadsheet editor action reuses the same class with its own base URL and extra
 * parameters.
 */
package com.lorrirel.spreadsheet.web;

import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.extras.common.log.Logger;
import com.atlassian.user.User;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.lorrirel.base.api.LorriRelPermissionManager;
import com.lorrirel.base.utils.UriBuilder;
import com.lorrirel.core.api.AuditTrailManager;
import com.lorrirel.core.api.LorriRelConnector;
import com.lorrirel.core.api.TransactionVoid;
import com.lorrirel.core.api.model.Mode;
import com.lorrirel.core.api.model.OpenConnection;
import com.lorrirel.core.model.Context;
import com.lorrirel.dialect.model.TablePerm;
import com.lorrirel.dialect.model.audittrail.AuditTrailItem;
import com.lorrirel.dialect.model.audittrail.AuditTrailStatus;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AuditTrailAction extends AbstractSpaceAction {

	/**
	 * Page length when no limit is given; getMax adds one to it so the query fetches one extra
	 * row.
	 */
	private static final int DEFAULT_PAGE_SIZE = 200;
	private static final Logger.Log log = Logger.getInstance(AuditTrailAction.class);
	private LorriRelConnector connector;
	private LorriRelPermissionManager lorriRelPermissionManager;
    private AuditTrailManager auditTrailManager;
	/**
	 * Request filters, set through the setters below and passed unchanged to AuditTrailPage; a
	 * null filter applies no restriction, and a null limit or offset falls back to the page
	 * defaults.
	 */
	String table;
	String column;
	Integer row;
	String author;
	Boolean groupBySession;
	Integer limit;
	Integer offset;
	AuditTrailPage auditTrail;

	private String redirectUrl;
	/**
	 * Exposed to the view through getPermissionLevel; nothing in this class changes it.
	 */
	private String permissionLevel = TablePerm.CONTEXT_ADMIN.toString();

	/**
	 * Checks run in the order license, space, view permission. Each failure adds an action error
	 * and returns ERROR before any database access; on success the page is built and INPUT is
	 * returned.
	 */
	public String doView() {
		// Requires the Spreadsheets license; otherwise point to the plugin manager
		if (lorriRelPermissionManager.getLicenseType() != LorriRelPermissionManager.LicenseType.SPREADSHEETS) {
			addActionError("You cannot use the editor because the license for Spreadsheets is not installed.");
			// Kept for the view as both redirectUrl and hint link, so the error page can point to
			// the plugin manager.
			redirectUrl = "/plugins/servlet/upm#manage/com.lorrirel.lorrirel-plugin";
			return ERROR;
		}

		if (getSpace() == null) {
			addActionError("The space doesn't exist");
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

			// Passes no extra parameters, so pagination and filter links carry only the filter
			// values themselves.
			auditTrail = new AuditTrailPage(context, getSpaceKey(), table, column, row, author, groupBySession, limit, offset)
					.initialize(auditTrailManager, connector, "/lorrirel-base-plugin/audittrail.action", Collections.<String, Object>emptyMap());

			return INPUT;

		} catch (RuntimeException e) {
			throw e;
		}
	}

	/**
	 * One page of audit trail results plus the links the view needs; it keeps the raw request
	 * values so paging URLs can be rebuilt from them.
	 */
	static public class AuditTrailPage{
		Context context;
		String spaceKey;
		String table;
		String column;
		Integer row;
		String author;
		Boolean groupBySession;
		Integer limit;
		Integer offset;
		UriBuilder parameters;

		private boolean enabled;
		List<AuditTrailItem> records;
		/**
		 * Removable filter entries, each a map with a label and a url, added by initialize in the
		 * order table, column, row, author, group-by-session.
		 */
		List<Map<String, String>> filters = Lists.newArrayList();

		private AuditTrailManager auditTrailManager;

		public AuditTrailPage(Context context, String spaceKey, String table, String column, Integer row, String author, Boolean groupBySession, Integer limit, Integer offset){
			this.context = context;
			this.spaceKey = spaceKey;
			this.table = table;
			this.column = column;
			this.row = row;
			this.author = author;
			this.groupBySession = groupBySession;
			this.limit = limit;
			this.offset = offset;
		}

		/**
		 * Stores the manager for later getMore calls and reads the enabled flag and records in one
		 * read-only transaction. It then builds the base UriBuilder from url, extraParameters and
		 * every filter value, including nulls. Returns this so construction and initialization can
		 * be chained.
		 */
		public AuditTrailPage initialize(final AuditTrailManager auditTrailManager, LorriRelConnector connector, String url, Map<String, Object> extraParameters){
			this.auditTrailManager = auditTrailManager;

			final boolean groupsBySession = Objects.firstNonNull(groupBySession, Boolean.FALSE);
			final int limitOrDefault = getMax();
			// The query gets defaults (limit 200 + 1, offset 0), while the UriBuilder below
			// receives the raw, possibly null, values.
			final int offsetOrDefault = Objects.firstNonNull(offset, 0);
			connector.execute(context, Mode.READ_ONLY, new TransactionVoid() {
				@Override
				public void run(final OpenConnection cnx) throws Exception {
					enabled = auditTrailManager.isAuditTrailEnabled(cnx);
					// Asks for getMax() rows, one more than the page length, so hasNext can tell
					// whether another page exists.
					records = auditTrailManager.listChanges(cnx, table, column, row, author, limitOrDefault, offsetOrDefault);
				}
			});

			parameters = new UriBuilder(url, extraParameters);
			parameters.put("key", spaceKey);
			parameters.put("table", table);
			parameters.put("column", column);
			parameters.put("row", row);
			parameters.put("author", author);
			parameters.put("limit", limit);
			parameters.put("offset", offset);
			parameters.put("groupBySession", groupBySession);

			// Each filter link is built by passing null for that one key, while the other
			// parameters remain in the builder.
			if(table != null){
				filters.add(ImmutableMap.of("label", "Table: " + table, "url", parameters.getUrl("table", null)));
			}
			if(column != null){
				filters.add(ImmutableMap.of("label", "Column: " + column, "url", parameters.getUrl("column", null)));
			}
			if(row != null){
				filters.add(ImmutableMap.of("label", "Row: " + row, "url", parameters.getUrl("row", null)));
			}
			if(author != null){
				filters.add(ImmutableMap.of("label", "Author: " + author, "url", parameters.getUrl("author", null)));
			}
			// Only an explicit true adds this entry; null and false both mean no grouping.
			if(Boolean.TRUE.equals(groupBySession)){
				filters.add(ImmutableMap.of("label", "Group by session", "url", parameters.getUrl("groupBySession", null)));
			}

			return this;
		}

		public int getMax() {
			// Example: limit null gives 200 + 1 = 201; limit 50 gives 51.
			return Objects.firstNonNull(limit, AuditTrailAction.DEFAULT_PAGE_SIZE) + 1;
		}

		public List<Map<String, String>> getFilters() {
			return filters;
		}

		public boolean isEnabled() {
			return enabled;
		}

		public List<AuditTrailItem> getRecords() {
			return records;
		}

		static public class AuditTrailItemDetail {
			public String oldValHtml;

			public String newValHtml;

			public String lozenge;

			public String getOldValHtml() {
				return oldValHtml;
			}

			public String getNewValHtml() {
				return newValHtml;
			}

			public String getLozenge() {
				return lozenge;
			}
		}
		/**
		 * HTML-encodes both values first; activation records then replace them with plain text
		 * from interpretActivation. The lozenge is an AUI lozenge class chosen by operation, and
		 * any operation not listed gets the error style.
		 */
		public AuditTrailItemDetail getMore(AuditTrailItem item){
			AuditTrailItemDetail detail = new AuditTrailItemDetail();
			detail.oldValHtml = GeneralUtil.htmlEncode(item.getOldValue());
			detail.newValHtml = GeneralUtil.htmlEncode(item.getNewValue());

			switch (item.getOperation()){
				case ACTIVATION:
					detail.lozenge = activationLozenge(item.getNewValue());
					detail.oldValHtml = interpretActivation(item.getOldValue());
					detail.newValHtml = interpretActivation(item.getNewValue());
					break;
				case COL_ADD:
					detail.lozenge = "aui-lozenge-complete";
					break;
				case COL_DROP:
					detail.lozenge = "aui-lozenge-error";
					break;
				case COL_METADATA:
				case COL_METADATA_FORMATS:
				case TABLE_METADATA:
				case COL_NAME:
				case COL_TYPE:
					detail.lozenge = "aui-lozenge-moved";
					break;
				case UPDATE:
					detail.lozenge = "aui-lozenge-current";
					break;
				case INSERT:
					detail.lozenge = "aui-lozenge-complete";
					break;
				case DELETE:
					detail.lozenge = "aui-lozenge-error";
					break;
				case TABLE_CREATE:
					detail.lozenge = "aui-lozenge-success";
					break;
				default:
					detail.lozenge = "aui-lozenge-error";
					break;
			}

			return detail;
		}

		private String activationLozenge(String jsonNewVal) {
			AuditTrailStatus status = auditTrailManager.interpretStatusJson(jsonNewVal);
			return (status != null && status.isEnabled()) ? "aui-lozenge-success" : "aui-lozenge-error";
		}

		/**
		 * A null or disabled status reads as Deactivated. An enabled status whose policy is none
		 * of the three handled throws IllegalArgumentException, which escapes getMore.
		 */
		private String interpretActivation(String json){
			AuditTrailStatus status = auditTrailManager.interpretStatusJson(json);
			if(status != null && status.isEnabled()){
				if(status.getPolicy() == AuditTrailStatus.Policy.KEEP_ALL)
					return "Keep all history";
				else if(status.getPolicy() == AuditTrailStatus.Policy.COUNT_BASED)
					return "Keep " + status.getDuration() + " records";
				else if(status.getPolicy() == AuditTrailStatus.Policy.TIME_BASED)
					return "Keep records for " + status.getDuration() + " days";
				else{
					throw new IllegalArgumentException("Can't interpret audit trail status: " + status);
				}
			}
			else
				return "Deactivated";
		}

		public boolean hasNext() {
			// True when the extra row came back. Example: with the default limit, 201 records
			// loaded gives 201 >= 201. Requires initialize to have set records.
			return records.size() >= getMax();
		}

		public boolean hasPrev() {
			return offset != null && offset > 0;
		}

		public String getUrlNext() {
			int pageLength = getMax() - 1;
			// Example: offset 400 with limit null gives 400 + 200 = 600.
			int newOffset = Objects.firstNonNull(offset, 0) + pageLength;
			return parameters.getUrl("offset", newOffset);
		}

		public String getUrlPrev() {
			int pageLength = getMax() - 1;
			Integer newOffset = Objects.firstNonNull(offset, 0) - pageLength;
			// Offsets at or below zero become null. Example: offset 150 with a page of 200 gives
			// -50, so the link passes null for offset.
			if (newOffset <= 0) {
				newOffset = null;
			}
			return parameters.getUrl("offset", newOffset);
		}

		public boolean hasPagination() {
			return hasPrev() || hasNext();
		}

		public String getUrlDisplayMore() {
			// Doubles the page length and leaves offset as it is. Example: limit 50 gives (51 - 1)
			// * 2 = 100.
			return parameters.getUrl("limit", (getMax() - 1) * 2);
		}

		public String getUrl(String leaf, Object value) {
			return parameters.getUrl(leaf, value);
		}
	}

	private Context context(){
		// Built fresh on each call from the action's current space key.
		return Context.bySpace(null, getSpaceKey());
	}

	public String getContextString() {
		return context().asString();
	}

	private ImmutableMap.Builder<String, Object> map() {
		return ImmutableMap.builder();
	}

	public void setConnector(LorriRelConnector connector) {
		this.connector = connector;
	}

	public String getRedirectUrl() {
		return redirectUrl;
	}

	public void setRedirectUrl(String redirectUrl) {
		this.redirectUrl = redirectUrl;
	}

	public String getHintLink() {
		// Returns the same value as getRedirectUrl.
		return redirectUrl;
	}

	public void setLorriRelPermissionManager(LorriRelPermissionManager lorriRelPermissionManager) {
		this.lorriRelPermissionManager = lorriRelPermissionManager;
	}

    public void setAuditTrailManager(AuditTrailManager auditTrailManager) {
        this.auditTrailManager = auditTrailManager;
    }

    public String getPermissionLevel() {
		return permissionLevel;
	}

    public void setTable(String table) {
        this.table = table;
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
     * Takes a primitive, so the field is never null once this is called; until then it stays null
     * and the page treats it as false.
     */
    public void setGroupBySession(boolean groupBySession) {
        this.groupBySession = groupBySession;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    public void setOffset(Integer offset) {
        this.offset = offset;
    }

    public AuditTrailPage getAuditTrail() {
		return auditTrail;
	}
}
