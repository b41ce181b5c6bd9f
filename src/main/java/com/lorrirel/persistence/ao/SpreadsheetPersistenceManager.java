/*
 * Persistence contract for spreadsheet records scoped by context: listing entity names with their
 * types, saving, deleting and counting records in total or per context.
 */
package com.lorrirel.persistence.ao;

import com.lorrirel.core.model.Context;
import com.lorrirel.core.model.spreadsheet.Spreadsheet;
import com.lorrirel.dialect.api.CapabilityEntities;
import com.lorrirel.spi.models.Tuple;

import java.util.List;

public interface SpreadsheetPersistenceManager {

	/**
	 * Each triple holds two strings and the entity type of that entry.
	 */
	List<Tuple.Truple<String, String, CapabilityEntities.EntityType>> findAllNames(Context context);

	Spreadsheet save(Context context, Spreadsheet record, boolean alwaysInsert);

	void delete(Context context, Spreadsheet record);

	int count();

	int count(Context context);
}
