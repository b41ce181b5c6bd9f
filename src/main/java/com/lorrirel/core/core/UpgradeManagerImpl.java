package com.lorrirel.core.core;

import com.lorrirel.core.api.UpgradeManager;
import com.lorrirel.core.api.exception.NeedsUpgradeException;
import com.lorrirel.core.api.exception.UnkownSchemaVersionException;
import com.lorrirel.core.api.model.Mode;
import com.lorrirel.core.api.model.OpenConnection;
import com.lorrirel.dialect.api.DDLDialect;
import com.lorrirel.dialect.api.JdbcWrapper;

/**
 * Creates the system tables of a schema and records the version in the settings table, under the
 * key "schema-version" (the number of the version):
 * V1 the settings, spreadsheet metadata and audit trail tables, V2 the formula dependencies, V3
 * the entities (saved queries and joint tables).
 */
public class UpgradeManagerImpl implements UpgradeManager {
    static final String SETTINGS_TABLE = "LORRIREL_SETTINGS";
    static final String VERSION_KEY = "schema-version";

    @Override
    public SchemaVersion upgrade(OpenConnection cnx) {
        DDLDialect dialect = cnx.dialect();
        JdbcWrapper jdbc = cnx.jdbcWrapper();
        SchemaVersion current = SchemaVersion.current();

        SchemaVersion version = SchemaVersion.NONE;
        if (dialect.hasTable(jdbc, SETTINGS_TABLE)) {
            String stored = dialect.getSettings(jdbc, null, VERSION_KEY);
            if (stored != null) {
                int number;
                try {
                    number = Integer.parseInt(stored.trim());
                } catch (NumberFormatException e) {
                    throw new UnkownSchemaVersionException(cnx.context());
                }
                if (number > current.ordinal() || number < 0) {
                    throw new UnkownSchemaVersionException(cnx.context());
                }
                version = SchemaVersion.values()[number];
            }
        }
        if (version == current) {
            return version;
        }
        if (!cnx.source().is(Mode.READ_WRITE)) {
            // A read-only datasource without system tables is only used for queries
            if (version == SchemaVersion.NONE) {
                return version;
            }
            throw new NeedsUpgradeException(cnx.context());
        }

        if (version.compareTo(SchemaVersion.V1) < 0) {
            if (!dialect.hasTable(jdbc, SETTINGS_TABLE)) {
                dialect.createSettingsTable(jdbc);
            }
            dialect.createAuditTrailTable(jdbc);
        }
        if (version.compareTo(SchemaVersion.V2) < 0) {
            dialect.upgradeTask2_createFormulaDependenciesTable(jdbc);
            dialect.upgradeTask2_upgradeExistingTables(jdbc);
        }
        if (version.compareTo(SchemaVersion.V3) < 0) {
            dialect.upgradeTask3_createEntitiesTable(jdbc);
        }
        dialect.setSettings(jdbc, null, VERSION_KEY, Integer.toString(current.ordinal()));
        return current;
    }
}
