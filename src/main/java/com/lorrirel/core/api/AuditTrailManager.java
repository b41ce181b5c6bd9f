/*
 * Recording methods take the caller's OpenConnection and a Stamp, and each describes one kind of
 * change to a table, a column or a row. Several of them receive both the old and the new
 * definition so that both are available. The remaining methods read or set the audit trail status,
 * parse it from JSON, or page through the recorded items.
 */
package com.lorrirel.core.api;

import com.lorrirel.core.api.model.OpenConnection;
import com.lorrirel.dialect.model.DDLColumn;
import com.lorrirel.dialect.model.DDLTable;
import com.lorrirel.dialect.model.audittrail.AuditTrailItem;
import com.lorrirel.dialect.model.audittrail.AuditTrailStatus;
import com.lorrirel.dialect.model.audittrail.Stamp;
import org.apache.commons.lang3.tuple.Pair;

import java.util.List;

/** Records the changes made to the tables of a context, when its audit trail is enabled. */
public interface AuditTrailManager {

    /**
     * Receives the column definition both before and after the type change.
     */
    void saveChangeColumnType(OpenConnection cnx, Stamp stamp, String tableName, DDLColumn originalColumn, DDLColumn column);

    void saveColumnRename(OpenConnection cnx, Stamp stamp, String tableName, String originalColumnName, String columnName);

    void saveChangeColumnMetadata(OpenConnection cnx, Stamp stamp, String tableName, DDLColumn originalColumn, DDLColumn column);

    void saveChangeColumnMetadataFormats(OpenConnection cnx, Stamp stamp, String tableName, DDLColumn originalColumn, DDLColumn column);

    void saveNewColumn(OpenConnection cnx, Stamp stamp, String tableName, DDLColumn column);

    void dropColumn(OpenConnection cnx, Stamp stamp, String tableName, DDLColumn column);

    void saveChangeTableMetadata(OpenConnection cnx, Stamp stamp, DDLTable originalTable, DDLTable table);

    void saveCreateTable(OpenConnection cnx, Stamp stamp, DDLTable table);

    void dropTable(OpenConnection cnx, Stamp stamp, String table);

    /**
     * Each pair joins a column with the deleted row's value as text.
     */
    void saveLineDeletion(OpenConnection cnx, Stamp stamp, String tablename, List<Pair<DDLColumn, String>> values);

    /**
     * The key arrives as text in pkvalue, and the column names and values come as two separate
     * lists along with the table definition.
     */
    void saveInsertRow(OpenConnection cnx, Stamp stamp, String tablename, List<String> colNamesList, DDLTable definition, String pkvalue, List<String> values);

    /**
     * pkValue is an int here, while saveInsertRow takes the key as a String.
     */
    void saveUpdate(OpenConnection cnx, Stamp stamp, String tableName, String columnName, int pkValue, DDLColumn.DataType dataType, String originalValue, String newValue);

    boolean isAuditTrailEnabled(OpenConnection cnx);

    AuditTrailStatus getAuditTrailStatus(OpenConnection cnx);

    /**
     * Unlike the two readers above, setting the status also takes a Stamp.
     */
    void setAuditTrailStatus(OpenConnection cnx, Stamp stamp, AuditTrailStatus status);

    /**
     * rowId is boxed, so it can be null; limit and offset page the result.
     */
    List<AuditTrailItem> listChanges(OpenConnection cnx, String tableName, String columnName, Integer rowId, String author, int limit, int offset);

    /**
     * Needs no connection; it only reads the JSON text.
     */
    AuditTrailStatus interpretStatusJson(String json);
}
