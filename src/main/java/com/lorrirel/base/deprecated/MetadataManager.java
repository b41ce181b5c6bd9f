package com.lorrirel.base.deprecated;

import java.util.Collections;
import java.util.Map;

/** Format details of the old HTML table. */
public final class MetadataManager {

	private MetadataManager() {
	}

	/**
	 * The format details of the columns of one result, by column name. Cells have no details of
	 * their own, so a cell's consolidated details are its column's.
	 */
	public static class MetadataRecords {
		private final Map<String, Map<FormatDetailsKey, String>> columns;

		public MetadataRecords(Map<String, Map<FormatDetailsKey, String>> columns) {
			this.columns = columns;
		}

		/** Never null. */
		public Map<FormatDetailsKey, String> getColumnMetadata(String column) {
			Map<FormatDetailsKey, String> details = columns.get(column);
			return details != null ? details : Collections.<FormatDetailsKey, String>emptyMap();
		}

		public Map<FormatDetailsKey, String> getLocalMetadata(String column, Long rowId) {
			return Collections.emptyMap();
		}

		public Map<FormatDetailsKey, String> getConsolidatedMetadata(String column, Long rowId) {
			return getColumnMetadata(column);
		}
	}
}
