package com.lorrirel.core.core.audittrail;

import com.lorrirel.dialect.model.TotalColumn;

import java.util.List;

/*
 * Metadata of a DDL table, serialized to JSON for the audit trail.
 */
public class DDLTableMetadata {

	/**
	 * Public fields, so GSON maps them by name; renaming them changes the stored JSON keys.
	 */
	public String label;
	public List<TotalColumn> totals;

	public DDLTableMetadata() {
		// Used by GSON when de-serializing.
	}

	public DDLTableMetadata(String label, List<TotalColumn> totals) {
		this.label = label;
		this.totals = totals;
	}
}
