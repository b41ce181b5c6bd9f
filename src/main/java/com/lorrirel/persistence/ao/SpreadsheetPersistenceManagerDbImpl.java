/*
 * Lists the spreadsheets and joint tables visible in a context. One read-only transaction through
 * the connector reads the table-name pairs from the resolved dialect and the joint-table entities
 * from the dialect. It then merges them into one list of triples tagged with their entity type,
 * spreadsheets first and joint tables after. Any schema or runtime failure turns into an empty
 * list.
 */
package com.lorrirel.persistence.ao;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.lorrirel.core.api.LorriRelConnector;
import com.lorrirel.core.api.Transaction;
import com.lorrirel.core.api.exception.NoSchemaForThisContextException;
import com.lorrirel.core.api.model.Mode;
import com.lorrirel.core.api.model.OpenConnection;
import com.lorrirel.core.model.Context;
import com.lorrirel.core.model.spreadsheet.Spreadsheet;
import com.lorrirel.dialect.api.CapabilityEntities;
import com.lorrirel.dialect.api.ResolvedDialect;
import com.lorrirel.spi.models.Tuple;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.NotImplementedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpreadsheetPersistenceManagerDbImpl implements SpreadsheetPersistenceManager {

	private static final Logger log = LoggerFactory.getLogger(SpreadsheetPersistenceManagerDbImpl.class);

	private final LorriRelConnector connector;

	public SpreadsheetPersistenceManagerDbImpl(LorriRelConnector connector) {
		this.connector = connector;
	}

	private static Spreadsheet from(Tuple<String, String> spreadsheet) {
		if (spreadsheet == null) {
			return null;
		}
		return new Spreadsheet(spreadsheet.first(), spreadsheet.second(), null);
	}

	private Function<Tuple<String, String>, Spreadsheet> from() {
		return new Function<Tuple<String, String>, Spreadsheet>() {
			@Override
			public Spreadsheet apply(@Nullable Tuple<String, String> input) {
				return SpreadsheetPersistenceManagerDbImpl.from(input);
			}
		};
	}

	@Override
	public List<Tuple.Truple<String, String, CapabilityEntities.EntityType>> findAllNames(final Context context) {
		try {
			// Both reads share the one open connection, and the list built inside call is what
			// execute returns.
			return connector.execute(context, Mode.READ_ONLY, new Transaction<List<Tuple.Truple<String, String, CapabilityEntities.EntityType>>>() {
				@Override
				public List<Tuple.Truple<String, String, CapabilityEntities.EntityType>> call(OpenConnection cnx) throws Exception {
					ResolvedDialect jdbc = cnx.jdbc();
					List<Tuple<String, String>> tableNames = jdbc.listLorriRelTableNames();
					// Joint tables arrive as triples keyed by an Integer; only the first two
					// elements are used below.
					List<Tuple.Truple<Integer, String, String>> jointTables = cnx.dialect().getEntities(cnx.jdbcWrapper(), CapabilityEntities.EntityType.JOINT_TABLE);

					List<Tuple.Truple<String, String, CapabilityEntities.EntityType>> allEntities = Lists.newArrayList();

					// Add all entries without deduplicating
					for (Tuple<String, String> table : tableNames) {
						allEntities.add(Tuple.Truple.of(table.first(), table.second(), CapabilityEntities.EntityType.SPREADSHEET));
					}

					for (Tuple.Truple<Integer, String, String> jointTable : jointTables) {
						// The Integer key is converted with toString, so a joint table with key 7
						// and name "x" becomes ("7", "x", JOINT_TABLE); the third source element
						// is dropped.
						allEntities.add(Tuple.Truple.of(jointTable.first().toString(), jointTable.second(), CapabilityEntities.EntityType.JOINT_TABLE));
					}

					return allEntities;
				}
			});
		} catch (NoSchemaForThisContextException ex) {
			// A context without a schema is treated as having no entities and is not logged.
			return Collections.emptyList();
		} catch (RuntimeException re) {
			// Other runtime failures are logged at warn level and also return an empty list, so
			// callers cannot tell an error apart from an empty context.
			log.warn("Error while retrieving the list of spreadsheets", re);
			return Collections.emptyList();
		}
	}

	@Override
	public Spreadsheet save(Context context, Spreadsheet record, boolean alwaysInsert) {
		throw new IllegalStateException();
	}

	@Override
	public void delete(Context context, Spreadsheet record) {
		throw new IllegalStateException();
	}

	@Override
	public int count() {
		throw new NotImplementedException();
	}

	@Override
	public int count(Context context) {
		throw new NotImplementedException();
	}
}
