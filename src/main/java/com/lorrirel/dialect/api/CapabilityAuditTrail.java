package com.lorrirel.dialect.api;

import com.lorrirel.dialect.model.audittrail.AuditTrailItem;

import java.util.List;

/**
 * The Audit Trail is unusual because it always relate to a table, even if that table does not exist in the database.
 */
public interface CapabilityAuditTrail {
    /**
     * Creates a audit trail table in the current schema
     */
    void createAuditTrailTable(JdbcWrapper jdbc);

    /**
     * Saves the given item in the current schema.
     */
    void saveAuditTrailItem(JdbcWrapper jdbc, AuditTrailItem item);

    /**
     * Lists audit trail items in the current schema.
     */
    List<AuditTrailItem> listAuditTrail(JdbcWrapper jdbc, String tableName, String columnName, Integer rowId, String userKey, int limit, int offset);

    /**
     * Removes all audit trail entries from the current schema that refer tables that are in
     * {@link com.lorrirel.dialect.api.DDLDialectMetadata.TableType#DELETED}
     * and were deleted before the givent number of days. Returns the entries that were removed.
     */
    List<AuditTrailItem> auditTrailTrimByDays(JdbcWrapper jdbc, Integer duration);

    /**
     * Removes all audit trail entries from the current schema that refer tables that are in
     * {@link com.lorrirel.dialect.api.DDLDialectMetadata.TableType#DELETED}
     * but keeps the given count. Returns the entries that were removed.
     */
    List<AuditTrailItem> auditTrailTrimByCount(JdbcWrapper jdbc, Integer count);
}
