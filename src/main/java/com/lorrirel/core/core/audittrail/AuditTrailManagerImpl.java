/*
 * Records schema, row and settings changes of a connection's database as audit trail items, each
 * with an operation type, table, column, row id, stamp and before and after values, often as JSON.
 * Most save methods first check the cached enabled flag, build an item and pass it to
 * saveAuditTrailItem, which writes it through the connection's dialect and then calls
 * triggerPurge. Dropping a table or column only renames it with a _DELETED_ prefix and records the
 * new name. Purge later trims old items by the stored policy and finishes those drops for the
 * items the dialect returns. Settings are cached per connection context until setAuditTrailStatus
 * writes new ones and evicts the entry.
 */
package com.lorrirel.core.core.audittrail;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.gson.JsonSyntaxException;
import com.lorrirel.core.api.AuditTrailManager;
import com.lorrirel.core.api.model.OpenConnection;
import com.lorrirel.dialect.api.DDLDialect;
import com.lorrirel.dialect.api.ResolvedDialect;
import com.lorrirel.dialect.model.DDLColumn;
import com.lorrirel.dialect.model.DDLTable;
import com.lorrirel.dialect.model.audittrail.AuditTrailItem;
import com.lorrirel.dialect.model.audittrail.AuditTrailStatus;
import com.lorrirel.dialect.model.audittrail.ColumnMetadata;
import com.lorrirel.dialect.model.audittrail.ColumnType;
import com.lorrirel.dialect.model.audittrail.OperationType;
import com.lorrirel.dialect.model.audittrail.Stamp;
import com.lorrirel.spi.CacheManager;
import com.lorrirel.spi.utils.LorriRelUtils;

import java.util.List;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuditTrailManagerImpl implements AuditTrailManager {

	static final Logger log = LoggerFactory.getLogger(AuditTrailManagerImpl.class.getCanonicalName());
	/**
	 * Holds the parsed audit trail settings, keyed by "setting-" plus the connection context
	 * string, and filled lazily by getAuditTrailStatus.
	 */
	private final CacheManager.Cache<AuditTrailStatus> auditTrailCache;

	/**
	 * Counts saves per connection context string since the last purge; an absent or evicted entry
	 * reads as null, which forces a purge.
	 */
	private final CacheManager.Cache<Integer> purgeCountCache;
	/**
	 * With a threshold of 0, every save purges: the first call sees null, purges and stores 1, and
	 * the second sees 1 > 0, purges and stores 1 again.
	 */
	private static final int PURGE_THRESHOLD = 0;

	public AuditTrailManagerImpl(CacheManager cacheManager) {
		this.auditTrailCache = cacheManager.getCache("com.lorrirel.lorrirel-base-plugin.audittrail", AuditTrailStatus.class);
		this.purgeCountCache = cacheManager.getCache("com.lorrirel.lorrirel-base-plugin.audittrail-purgecount", Integer.class);
	}

	@Override
	public void saveChangeColumnType(final OpenConnection cnx, final Stamp stamp, final String tableName, final DDLColumn originalColumn, final DDLColumn column) {
		// Returns before serializing anything when auditing is off; the flag comes from the cached
		// settings.
		if (!isAuditTrailEnabled(cnx)) return;

		// Only type, length and options go into this JSON, so the item records the type change
		// without the column's label or renderers.
		String original = toJsonColumnType(originalColumn);
		String newVal = toJsonColumnType(column);
		saveAuditTrailItem(cnx, new AuditTrailItem(OperationType.COL_TYPE, tableName, column.getName(), null, stamp, null, original, newVal));
	}

	@Override
	public void saveColumnRename(final OpenConnection cnx, Stamp stamp, String tableName, String originalColumnName, String columnName) {
		if (!isAuditTrailEnabled(cnx)) return;
		saveAuditTrailItem(cnx, new AuditTrailItem(OperationType.COL_NAME, tableName, columnName, null, stamp, null, originalColumnName, columnName));
	}

	@Override
	public void saveChangeColumnMetadata(final OpenConnection cnx, Stamp stamp, String tableName, DDLColumn originalColumn, DDLColumn column) {
		if (!isAuditTrailEnabled(cnx)) return;

		String original = toJsonColumnMetadata(originalColumn);
		String newVal = toJsonColumnMetadata(column);
		saveAuditTrailItem(cnx, new AuditTrailItem(OperationType.COL_METADATA, tableName, column.getName(), null, stamp, null, original, newVal));
	}

	@Override
	public void saveChangeColumnMetadataFormats(final OpenConnection cnx, Stamp stamp, String tableName, DDLColumn originalColumn, DDLColumn column) {
		if (!isAuditTrailEnabled(cnx)) return;

		String original = toJsonColumnMetadataFormats(originalColumn);
		String newVal = toJsonColumnMetadataFormats(column);
		saveAuditTrailItem(cnx, new AuditTrailItem(OperationType.COL_METADATA_FORMATS, tableName, column.getName(), null, stamp, null, original, newVal));
	}

	@Override
	public void saveNewColumn(OpenConnection cnx, Stamp stamp, String tableName, DDLColumn column) {
		if (!isAuditTrailEnabled(cnx)) return;
		// A new column has no previous value, so the whole column definition is stored as JSON in
		// the new value.
		saveAuditTrailItem(cnx, new AuditTrailItem(OperationType.COL_ADD, tableName, column.getName(), null, stamp, null, null, LorriRelUtils.gson().toJson(column)));
	}

	@Override
	public void dropColumn(OpenConnection cnx, Stamp stamp, String tableName, DDLColumn column) {
		// Unlike the save methods this runs whether or not auditing is enabled, and the column is
		// only renamed here; purge drops it later from the JSON recorded below. The loop numbers
		// the name until it is free, e.g. for PRICE with _DELETED_PRICE present it tries
		// _DELETED_1_PRICE, then _DELETED_2_PRICE.
		String suggestedName = "_DELETED_" + column.getName();
		List<String> allColumns = cnx.jdbc().getColumnList(tableName);
		int i = 0;
		while (allColumns.contains(suggestedName)) {
			suggestedName = "_DELETED_" + (++i) + "_" + column.getName();
		}

		// The copy keeps the column's attributes so the rename changes only the name; its JSON in
		// the new value is what finishDroppingColumn later parses to find the column.
		DDLColumn newColumn = column.copy(new DDLColumn());
		newColumn.setName(suggestedName);

		saveAuditTrailItem(cnx, new AuditTrailItem(OperationType.COL_DROP, tableName, column.getName(), null, stamp, null, LorriRelUtils.gson().toJson(column), LorriRelUtils.gson().toJson(newColumn)));
		cnx.jdbc().renameColumn(new DDLTable(tableName), column, newColumn);
	}

	@Override
	public void saveChangeTableMetadata(OpenConnection cnx, Stamp stamp, DDLTable originalTable, DDLTable table) {
		if (!isAuditTrailEnabled(cnx)) return;

		String original = toJsonTableMetadata(originalTable);
		String newVal = toJsonTableMetadata(table);
		saveAuditTrailItem(cnx, new AuditTrailItem(OperationType.TABLE_METADATA, table.getName(), null, null, stamp, null, original, newVal));
	}

	@Override
	public void saveCreateTable(OpenConnection cnx, Stamp stamp, DDLTable table) {
		if (!isAuditTrailEnabled(cnx)) return;

		String newVal = toJsonTableMetadata(table);
		AuditTrailItem item = new AuditTrailItem(OperationType.TABLE_CREATE, table.getName(), null, null, stamp, null, null, newVal);
		saveAuditTrailItem(cnx, item);
	}

	/**
	 * Each item written through here is followed by a purge check; saveInsertRow writes directly
	 * through the dialect and so skips it.
	 */
	private void saveAuditTrailItem(OpenConnection cnx, AuditTrailItem item) {
		cnx.jdbc().saveAuditTrailItem(item);
		triggerPurge(cnx);
	}

	@Override
	public void dropTable(OpenConnection cnx, Stamp stamp, String table) {
		// Like dropColumn, this ignores the enabled flag and only renames; the old value keeps the
		// original name and the new value the renamed one, which finishDroppingTable drops during
		// purge. Names are numbered the same way: _DELETED_ORDERS, then _DELETED_1_ORDERS.
		String suggestedName = "_DELETED_" + table;
		int i = 0;
		while (cnx.jdbc().hasTable(suggestedName)) {
			suggestedName = "_DELETED_" + (++i) + "_" + table;
		}

		AuditTrailItem item = new AuditTrailItem(OperationType.TABLE_DROP, table, null, null, stamp, null, table, suggestedName);
		saveAuditTrailItem(cnx, item);
		cnx.jdbc().renameTable(table, suggestedName);
	}

	@Override
	public void saveLineDeletion(OpenConnection cnx, Stamp stamp, String tablename, List<Pair<DDLColumn, String>> values) {
		if (!isAuditTrailEnabled(cnx)) return;

		// The row id comes from the column named exactly ID; a blank value throws, and a
		// non-numeric one makes parseInt throw NumberFormatException before anything is saved.
		Integer id = null;
		for (Pair<DDLColumn, String> value : values) {
			if (Objects.equal(value.getKey().getName(), "ID")) {
				String idString = value.getRight();
				if (StringUtils.isBlank(idString)) throw new IllegalStateException("The value in the ID column can't be blank.");
				id = Integer.parseInt(idString);
				break;
			}
		}

		if (id == null) throw new IllegalStateException("An ID column is expected when deleting a row in " + tablename);

		// One DELETE item is saved per column, the ID column included, each with the old value and
		// the column's type.
		for (Pair<DDLColumn, String> column : values) {
			DDLColumn ddl = column.getKey();
			String value = column.getValue();
			AuditTrailItem item = new AuditTrailItem(OperationType.DELETE, tablename, ddl.getName(), id, stamp, ddl.getType(), value, null);
			saveAuditTrailItem(cnx, item);
		}
	}

	@Override
	public void saveInsertRow(OpenConnection cnx, Stamp stamp, String tablename, List<String> colNamesList, DDLTable definition, String pkvalue, List<String> values) {
		if (!isAuditTrailEnabled(cnx)) return;
		ResolvedDialect jdbc = cnx.jdbc();

		// The primary key must parse as an int, or NumberFormatException is thrown before any item
		// is written.
		int rowId = Integer.parseInt(pkvalue);

		// The ID gets its own item typed INTEGER, with the key string as its new value.
		AuditTrailItem item = new AuditTrailItem(OperationType.INSERT, tablename, "ID", rowId, stamp, DDLColumn.DataType.INTEGER, null, pkvalue);
		jdbc.saveAuditTrailItem(item);

		// colNamesList and values are read by the same index, so values must be at least as long
		// as colNamesList; null values get no item, so a row with two of five columns set yields
		// three items counting the ID one.
		for (int i = 0; i < colNamesList.size(); i++) {
			String value = values.get(i);
			String colName = colNamesList.get(i);
			DDLColumn column = definition.getColumnByName(colName);

			if (value != null) {
				AuditTrailItem itemDetail = new AuditTrailItem(OperationType.INSERT, tablename, colName, rowId, stamp, column.getType(), null, value);
				jdbc.saveAuditTrailItem(itemDetail);
			}
		}
	}

	@Override
	public void saveUpdate(OpenConnection cnx, Stamp stamp, String tableName, String columnName, int pkValue, DDLColumn.DataType dataType, String originalValue, String newValue) {
		if (!isAuditTrailEnabled(cnx)) return;

		saveAuditTrailItem(cnx, new AuditTrailItem(OperationType.UPDATE, tableName, columnName, pkValue, stamp, dataType, originalValue, newValue));
	}

	@Override
	public boolean isAuditTrailEnabled(final OpenConnection cnx) {
		return getAuditTrailStatus(cnx).isEnabled();
	}

	/**
	 * The counter lives only in the cache, so an eviction resets it and brings the next purge
	 * forward.
	 */
	public void triggerPurge(final OpenConnection cnx) {
	    // Not perfect. The cache will be evicted at some point, and the count will be reset to 0.
	    // It will not be a serious issue though, as we'll proceed to cleanup the log soon after.
	    Integer count = purgeCountCache.get(cnx.context().asString());
	    if (count == null || count > PURGE_THRESHOLD) {
	        purge(cnx);
	        count = 0;
	    }
	    count = count + 1;
	    purgeCountCache.put(cnx.context().asString(), count);
	}

	private void purge(final OpenConnection cnx) {
		// If we are not on a writable instance, we are unable to update the audit trail's content.
		if (cnx.isOpenInReadOnlyMode()) {
			return;
		}

		AuditTrailStatus parameters = getAuditTrailStatus(cnx);

		List<AuditTrailItem> itemsRequiringExternalDeletion = null;
		// KEEP_ALL, or any other policy, leaves the list null and nothing is trimmed; both trims
		// read the same duration setting, as days or as a number of items.
		if (parameters.getPolicy() == AuditTrailStatus.Policy.TIME_BASED) {
			itemsRequiringExternalDeletion = cnx.jdbc().auditTrailTrimByDays(parameters.getDuration());
		} else if (parameters.getPolicy() == AuditTrailStatus.Policy.COUNT_BASED) {
			itemsRequiringExternalDeletion = cnx.jdbc().auditTrailTrimByCount(parameters.getDuration());
		}

		if (itemsRequiringExternalDeletion != null) {
			// Holds original table names dropped in this pass so COL_DROP items of those tables
			// are skipped; it only knows table drops that came earlier in the list.
			List<String> deletedTables = Lists.newArrayList();
			for (AuditTrailItem item : itemsRequiringExternalDeletion) {
				switch (item.getOperation()) {
					case TABLE_DROP:
						deletedTables.add(finishDroppingTable(cnx, item));
						break;
					case COL_DROP:
						// If a table has already been deleted, no need to look for its children.
						if (!deletedTables.contains(item.getTableName())) {
							finishDroppingColumn(cnx, item);
						}
						break;
					default:
						break;
					// Other operations don't require external support to remove audit trail items.
				}
			}
		}
	}

	private String finishDroppingTable(OpenConnection cnx, AuditTrailItem item) {
		// The new value holds the _DELETED_ name given by dropTable; the original name is returned
		// because COL_DROP items refer to the table by that name.
		String deletedTableName = item.getNewValue();
		cnx.jdbc().dropTable(new DDLTable(deletedTableName), true, DDLDialect.DropBehaviour.CASCADE);
		return item.getTableName();
	}

	private void finishDroppingColumn(OpenConnection cnx, AuditTrailItem item) {
		try {
			DDLColumn column = LorriRelUtils.gson().fromJson(item.getNewValue(), DDLColumn.class);
			// COL_DROP items store the original table name; once that table has been renamed or
			// dropped, hasTable is false and nothing is dropped.
			if (cnx.jdbc().hasTable(item.getTableName())) {
				cnx.jdbc().dropColumn(new DDLTable(item.getTableName()), column, DDLDialect.DropBehaviour.CASCADE);
			}
		} catch (JsonSyntaxException jse) {
			// We could fetch all the existing columns and all the registered columns in AO and do the diff between both.
			log.error("Attempting to delete audit trail items. Can't recover the column name from the json data for the column " + item.getTableName() + "." + item.getColumnName() + "." + " Will keep proceeding with deleting the audit trail, please eventually " + "remove the columns prefixed with _DELETED. Source: " + item.getNewValue(), jse);
		}
	}

	@Override
	public AuditTrailStatus getAuditTrailStatus(final OpenConnection cnx) {
		// The settings are read once per context and kept until setAuditTrailStatus removes them
		// or the cache evicts them.
		return auditTrailCache.getOrSet("setting-" + cnx.context().asString(), new CacheManager.InitialValue<AuditTrailStatus>() {
			@Override
			public AuditTrailStatus generate() {
				// A missing setting parses as false, so auditing stays off until the setting is
				// written as true.
				boolean enabled = Boolean.parseBoolean(cnx.jdbc().getSettings(null, "audittrail"));
				String policyName = Objects.firstNonNull(cnx.jdbc().getSettings(null, "audittrail-policy"), "KEEP_ALL");
				String quantityString = cnx.jdbc().getSettings(null, "audittrail-duration");
				AuditTrailStatus.Policy policy;
				try {
					// Unknown or empty policy names fall back to KEEP_ALL, e.g. the empty string
					// that setAuditTrailStatus writes for a null policy.
					policy = AuditTrailStatus.Policy.valueOf(policyName);
				} catch (IllegalArgumentException iae) {
					policy = AuditTrailStatus.Policy.KEEP_ALL; // Fall back.
				}
				Integer quantity;
				try {
					// A missing or non-integer duration becomes null; the empty string stored for
					// a null duration also lands here through NumberFormatException.
					quantity = quantityString != null ? Integer.valueOf(quantityString) : null;
				} catch (NumberFormatException nfe) {
					quantity = null;
				}
				return new AuditTrailStatus(enabled, policy, quantity);
			}
		});
	}

	@Override
	public void setAuditTrailStatus(OpenConnection cnx, Stamp stamp, AuditTrailStatus status) {

		AuditTrailStatus oldStatus = getAuditTrailStatus(cnx);
		// Comparing the three fields means an unchanged submission writes no settings and records
		// no ACTIVATION item.
		if (Objects.equal(status.isEnabled(), oldStatus.isEnabled()) && Objects.equal(status.getPolicy(), oldStatus.getPolicy())
				&& Objects.equal(status.getDuration(), oldStatus.getDuration())) {
			// No change
			return;
		}

		String oldStatusJson = LorriRelUtils.gson().toJson(oldStatus);
		String newStatusJson = LorriRelUtils.gson().toJson(status);
		cnx.jdbc().setSettings(null, "audittrail", Boolean.toString(status.isEnabled()));
		// ObjectUtils.toString turns null into an empty string, which getAuditTrailStatus reads
		// back as KEEP_ALL and a null duration.
		cnx.jdbc().setSettings(null, "audittrail-policy", ObjectUtils.toString(status.getPolicy()));
		cnx.jdbc().setSettings(null, "audittrail-duration", ObjectUtils.toString(status.getDuration()));
		// The cache entry is removed before the item is saved, so the purge triggered by that save
		// already uses the new policy and duration.
		auditTrailCache.remove("setting-" + cnx.context().asString());

		// This item is saved whatever the enabled flag is, so turning auditing off is recorded
		// too.
		AuditTrailItem item = new AuditTrailItem(OperationType.ACTIVATION, null, null, null, stamp, null, oldStatusJson, newStatusJson);
		saveAuditTrailItem(cnx, item);
	}

	@Override
	public List<AuditTrailItem> listChanges(final OpenConnection cnx, String tableName, String columnName, Integer rowId, String author, int limit, int offset) {
		// Filtering and paging are left entirely to the dialect; limit and offset pass through
		// unchanged.
		return cnx.jdbc().listAuditTrail(tableName, columnName, rowId, author, limit, offset);
	}


	private String toJsonColumnType(DDLColumn column) {
		// Holds only type, length and options, so two columns that differ only in label serialize
		// alike.
		ColumnType gsonReady = new ColumnType(column.getType(), column.getLength(), column.getOptions());
		return LorriRelUtils.gson().toJson(gsonReady);
	}


	private String toJsonColumnMetadata(DDLColumn column) {
		ColumnMetadata gsonReady = new ColumnMetadata(column.getLabel(), column.getFormula(), column.getRenderer(), column.getViewRenderer());
		return LorriRelUtils.gson().toJson(gsonReady);
	}

	private String toJsonColumnMetadataFormats(DDLColumn column) {
		// Formats are serialized as they are, with no wrapper object.
		return LorriRelUtils.gson().toJson(column.getFormats());
	}

	private String toJsonTableMetadata(DDLTable table) {
		// Only label and totals are recorded for a table, through DDLTableMetadata.
		DDLTableMetadata gsonReady = new DDLTableMetadata(table.getLabel(), table.getTotals());
		return LorriRelUtils.gson().toJson(gsonReady);
	}

	@Override
	public AuditTrailStatus interpretStatusJson(String json) {
		// Blank input, such as an item without a stored status, yields null without calling Gson.
		if (StringUtils.isBlank(json)) return null;
		return LorriRelUtils.gson().fromJson(json, AuditTrailStatus.class);
	}

}
