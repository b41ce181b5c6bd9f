/*
 * Full contract of a SQL dialect. It merges the metadata interface with every capability interface
 * and adds name quoting, table listing, settings storage and helpers for reading data. Methods
 * that touch the database take the JdbcWrapper explicitly, so one dialect instance can serve many
 * connections. AbstractDDLDialect.resolve wraps a single connection so that argument can be
 * dropped.
 */
package com.lorrirel.dialect.api;

import com.lorrirel.spi.models.Tuple;

import java.util.List;

import org.springframework.jdbc.core.ResultSetExtractor;

public interface DDLDialect extends DDLDialectMetadata, CapabilitySchemaManagement, CapabilityDataManagement, CapabilityTableManagement, CapabilityAuditTrail, CapabilityFormulas, CapabilityMonitoring, CapabilityEntities {
    String escapeEntityName(String name);

    String quoteEntityName(String name);

    String quoteString(String value);

    String makeSchemaName(String name);

    String sqlSelectTable(String tableName);

    CurrentSessionInformation getCurrentUserAndSchema(JdbcWrapper jdbc);

    List<String> listTables(JdbcWrapper jdbc, String schemaname, String wildcard, boolean plural);

    int countUpTo101(JdbcWrapper jdbc, String tableName);

    List<Tuple<String, String>> listLorriRelTableNames(JdbcWrapper jdbc, boolean includeSystem);

    <T> T queryForTotals(JdbcWrapper jdbc, List<String> fieldList, String sql, List<Object> arguments, ResultSetExtractor applier);

    Renderable getStatementForReadData(JdbcWrapper jdbc);

    void createSettingsTable(JdbcWrapper jdbc);

    String getSettings(JdbcWrapper jdbc, String category, String key);

    void setSettings(JdbcWrapper jdbc, String category, String key, String value);

    List<String> getColumnList(JdbcWrapper jdbc, String tableName);

    /**
     * Passed to dropTable and dropColumn.
     */
    enum DropBehaviour {
        RESTRICT, CASCADE
    }
}
