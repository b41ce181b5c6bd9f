package com.lorrirel.dialect.api;

import com.google.common.base.Function;
import com.lorrirel.dialect.model.DDLColumn;
import com.lorrirel.dialect.model.DDLTable;
import com.lorrirel.dialect.model.audittrail.AuditTrailItem;
import com.lorrirel.dialect.model.formulas.Endpoint;
import com.lorrirel.dialect.model.formulas.FormulaDependency;
import com.lorrirel.dialect.model.monitoring.Cursor;
import com.lorrirel.dialect.model.monitoring.Lock;
import com.lorrirel.dialect.model.monitoring.RunningQuery;
import com.lorrirel.spi.models.Tuple;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.ResultSetExtractor;

/**
 * An enhanced DDLDialect, that also contains a JdbcWrapper object.
 * With this implementation, we no longer have to pass around a JdbcWrapper every time.
 */
public interface ResolvedDialect {

    /** The dialect associated to the current datasources*/
    DDLDialect getDialect();
    
    /** Reads a table definition from the database. You can also read the deleted columns. */
    DDLTable readTableDefinition(String tableName, boolean includeDeletedColumns);

    /** Gets the number of rows, or 101, in case the number of rows is 101 or more */
    int countUpTo101(String tableName);
    
    /** Creates a table given its definition */
    void createTable(DDLTable table);

    /** Renames a table */
    void renameTable(String oldName, String newName);

    /** Creates a new table identical to the one in origin and copy the rows. */
    void duplicateTable(String origin, DDLTable table);

    /** Checks if a table exists or not */
    boolean hasTable(String tableName);
    
    /** Drops a table */
    void dropTable(DDLTable table, boolean ifExists, DDLDialect.DropBehaviour behaviour);
    
    /** Updates a table metadata */
    void updateTable(DDLTable table);

    /**
     * Column changes take the whole table definition. The new column goes in front of the column
     * passed as beforeColumn.
     */
    void addColumn(DDLTable table, DDLColumn column, DDLColumn beforeColumn);

    /**
     * Uses the same DropBehaviour type as dropTable.
     */
    void dropColumn(DDLTable table, DDLColumn column, DDLDialect.DropBehaviour dropBehaviour);

    /**
     * Both the existing and the new column objects are passed, not a bare name.
     */
    void renameColumn(DDLTable table, DDLColumn existingColumn, DDLColumn newColumn);

    void changeColumnType(DDLTable table, DDLColumn dbColumn, DDLColumn desiredColumn);

    /**
     * Unlike the other column operations, this one names columns by string rather than by
     * DDLColumn.
     */
    void moveColumn(DDLTable table, String movedColumn, String before);

    void changeColumnLabelFormulaWidthAndRenderer(DDLTable table, DDLColumn existingColumn, DDLColumn newColumn);

    void changeColumnFormats(DDLTable table, DDLColumn existingColumn, DDLColumn newColumn);

    /** Read data from the given table name. Returns an extraction of the data */
    <T> List<T> readData(
        final String table, final String selectFields, final String whereClause,
        final String orderBy, final Long limit, final Long offset, final String pkvalue, 
        ResultSetExtractor extractor);

    /**
     * fromSqlType and toSqlType convert between SQL type codes and DDLColumn.DataType. fromSqlType
     * takes a boxed Integer, so a null code can reach the implementation.
     */
    DDLColumn.DataType fromSqlType(Integer sqlType);

    int toSqlType(DDLColumn.DataType type);

    /**
     * Returns a boxed Integer, whereas insertData returns a String and removeData a primitive int.
     */
    Integer writeData(String tableName, List<String> columns, List<Object> values, String rowKey);

    String insertData(String tableName, List<String> columns, List<Object> values);

    int removeData(String tableName, String rowKeyValue);

    boolean hasSchema(String schema);

    void createSchema(String schema);

    void dropSchema(String schema);

    void setDefaultSchema(String schema);

    /**
     * Each entry is a pair of strings. SpreadsheetPersistenceManagerDbImpl turns each pair into a
     * SPREADSHEET entity in the same order.
     */
    List<Tuple<String, String>> listLorriRelTableNames();

    <T> T queryForTotals(List<String> fieldList, String sql, List<Object> params, ResultSetExtractor extractor);

    Renderable getStatementForReadData();

    void saveAuditTrailItem(AuditTrailItem item);

    /**
     * Takes an Integer rowId, which may be null, and a limit/offset pair.
     */
    List<AuditTrailItem> listAuditTrail(String tableName, String columnName, Integer rowId, String author, int limit, int offset);

    String getSettings(String category, String key);

    void setSettings(String category, String key, String value);

    void saveFormulaDependency(FormulaDependency dependency);

    /**
     * Returns only endpoints, not full FormulaDependency records.
     */
    List<Endpoint> listFormulaDependencies(Endpoint endpoint, FormulaDependency.EndpointRole role, boolean cascade, boolean includeSelf);

    void removeFormulaDependencies(Endpoint endpoint, FormulaDependency.EndpointRole role);

    List<String> getColumnList(String tableName);

	List<AuditTrailItem> auditTrailTrimByDays(Integer days);

	List<AuditTrailItem> auditTrailTrimByCount(Integer count);

	List<RunningQuery> getMonitoringActivity(Long pid);

	List<Lock> getMonitoringLocks();

	List<Cursor> getMonitoringCursors();

	List<Map<String, String>> getMonitoringBlockingActivity();

	String monitoringTerminateBackend(Long pid);

	void executeFormula(Endpoint endpoint, String sql);

	/**
	 * transformation maps a pair of strings to the new value to use.
	 */
	void executeRowMetadataUpgradeTask(boolean includeNulls, String tableName, Function<Tuple<String, String>, String> transformation);

	/**
	 * The endpoints list is passed along with the table name and both column names.
	 */
	void renameColumnInFormulaDependencyTable(String tableName, String oldColumnName, String newColumnName, List<Endpoint> endpoints);
}
