package com.lorrirel.jdbc.dialect;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.common.primitives.Ints;
import com.lorrirel.dialect.api.AbstractDDLDialect;
import com.lorrirel.dialect.api.CurrentSessionInformation;
import com.lorrirel.dialect.api.DDLDialect;
import com.lorrirel.dialect.api.DDLDialectMetadata;
import com.lorrirel.dialect.api.DialectInfo;
import com.lorrirel.dialect.api.JdbcWrapper;
import com.lorrirel.dialect.api.Renderable;
import com.lorrirel.dialect.exceptions.CircularFormulaException;
import com.lorrirel.dialect.model.DDLColumn;
import com.lorrirel.dialect.model.DDLTable;
import com.lorrirel.dialect.model.audittrail.AuditTrailItem;
import com.lorrirel.dialect.model.audittrail.OperationType;
import com.lorrirel.dialect.model.audittrail.Stamp;
import com.lorrirel.dialect.model.formulas.Endpoint;
import com.lorrirel.dialect.model.formulas.FormulaDependency;
import com.lorrirel.dialect.model.monitoring.Cursor;
import com.lorrirel.dialect.model.monitoring.Lock;
import com.lorrirel.dialect.model.monitoring.RunningQuery;
import com.lorrirel.spi.CacheManager;
import com.lorrirel.spi.SpiUtils;
import com.lorrirel.spi.TemplateEngine;
import com.lorrirel.spi.models.Tuple;
import com.lorrirel.spi.utils.LorriRelUtils;
import com.lorrirel.spi.utils.Option;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.NotImplementedException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.SingleColumnRowMapper;

/**
 * The dialect of standard SQL databases. Its queries are in dialect-generic.xml; a subclass
 * overrides them in its own file, gives rename-column there and maps the database's types (parse,
 * sql, columnDefinition) and changeColumnType.
 * Table and column names are quoted with quoteEntityName, so they keep their case; values are
 * passed as JDBC arguments.
 * <p>
 * The plug-in's own tables live in the current schema: LORRIREL_SETTINGS and LORRIREL_TABLES (the
 * label, totals and column metadata of each spreadsheet, as JSON), LORRIREL_AUDIT_TRAIL,
 * LORRIREL_FORMULA_DEPENDENCIES and LORRIREL_ENTITIES (saved queries and joint tables).
 * A spreadsheet is a table with a row in LORRIREL_TABLES; its soft-deleted tables and columns are
 * renamed with the "_DELETED_" prefix.
 */
@DialectInfo(
        file = "dialect-generic.xml",
        key = "com.lorrirel.jdbc.dialect.GenericDDLDialect",
        i18n = "SQL",
        defaultCase = DDLDialectMetadata.CaseSensibility.UPPER,
        driverName = "",
        exampleUrl = "")
public abstract class GenericDDLDialect extends AbstractDDLDialect implements DDLDialect {
    private static final String DELETED_PREFIX = "_DELETED_";

    public GenericDDLDialect(TemplateEngine templateEngine, SpiUtils spiUtils, CacheManager cacheManager) {
        super(templateEngine);
    }

    /** Maps a DATA_TYPE of INFORMATION_SCHEMA.COLUMNS to a DataType, or none. */
    protected abstract Option<DDLColumn.DataType> parse(String dataType, Integer maxLength);

    /** The column as written in CREATE TABLE: quoted name, type and options. */
    public abstract String columnDefinition(DDLColumn column);

    /** The SQL type of the column, with its options. */
    protected abstract String sql(DDLColumn column);

    /** Joins the parts that are not null, separated by spaces. */
    protected String concatOptional(String... parts) {
        return Joiner.on(' ').skipNulls().join(parts);
    }

    private String text() {
        return sql(new DDLColumn(null, null, DDLColumn.DataType.TEXT));
    }

    // ---------------------------------------------------------------- DDLDialect

    @Override
    public String escapeEntityName(String name) {
        return name.replaceAll("[^A-Za-z0-9_]", "_");
    }

    @Override
    public String quoteEntityName(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    @Override
    public String quoteString(String value) {
        return "'" + value.replace("'", "''") + "'";
    }

    @Override
    public String makeSchemaName(String name) {
        return escapeEntityName(name);
    }

    @Override
    public String sqlSelectTable(String tableName) {
        return query("select-table").with("table", quoteEntityName(tableName)).render();
    }

    @Override
    public CurrentSessionInformation getCurrentUserAndSchema(JdbcWrapper jdbc) {
        return jdbc.queryForList(query("current-user-and-schema").render(), new RowMapper<CurrentSessionInformation>() {
            @Override
            public CurrentSessionInformation mapRow(ResultSet rs, int i) throws SQLException {
                return new CurrentSessionInformation(rs.getString(1), rs.getString(2));
            }
        }).get(0);
    }

    /**
     * Tables of the schema (null: the current one) whose name is like the wildcard (null: all),
     * and also the views when plural is set. The plug-in's system tables and soft-deleted tables
     * are left out.
     */
    @Override
    public List<String> listTables(JdbcWrapper jdbc, String schemaname, String wildcard, boolean plural) {
        return jdbc.queryForList(query("list-tables").with("plural", plural).render(), new SingleColumnRowMapper<String>(String.class),
                schemaname, wildcard, wildcard);
    }

    @Override
    public int countUpTo101(JdbcWrapper jdbc, String tableName) {
        return jdbc.queryForOne(query("count-up-to-101").with("table", quoteEntityName(tableName)).render(), Integer.class);
    }

    /** (name, label) of the spreadsheets, and of the system tables when includeSystem is set. */
    @Override
    public List<Tuple<String, String>> listLorriRelTableNames(JdbcWrapper jdbc, boolean includeSystem) {
        if (!hasSystemTables(jdbc)) {
            return Lists.newArrayList();
        }
        return jdbc.queryForList(query("list-lorrirel-tables").with("includeSystem", includeSystem).render(), new RowMapper<Tuple<String, String>>() {
            @Override
            public Tuple<String, String> mapRow(ResultSet rs, int i) throws SQLException {
                return Tuple.of(rs.getString(1), rs.getString(2));
            }
        }, TableType.SPREADSHEET.name());
    }

    @Override
    public <T> T queryForTotals(JdbcWrapper jdbc, List<String> fieldList, String sql, List<Object> arguments, ResultSetExtractor applier) {
        return jdbc.query(query("totals").with("fields", Joiner.on(", ").join(fieldList)).with("sql", sql).render(), applier,
                arguments != null ? arguments.toArray() : new Object[0]);
    }

    @Override
    public Renderable getStatementForReadData(JdbcWrapper jdbc) {
        return query("read-data");
    }

    /** Creates LORRIREL_SETTINGS, and LORRIREL_TABLES which holds the metadata of the spreadsheets. */
    @Override
    public void createSettingsTable(JdbcWrapper jdbc) {
        jdbc.execute(query("create-settings-table").with("text", text()).render());
        jdbc.execute(query("create-tables-table").with("text", text()).render());
    }

    @Override
    public String getSettings(JdbcWrapper jdbc, String category, String key) {
        return jdbc.queryForOne(query("get-setting").render(), String.class, key, category, category);
    }

    @Override
    public void setSettings(JdbcWrapper jdbc, String category, String key, String value) {
        if (jdbc.update(query("update-setting").render(), value, key, category, category) == 0) {
            jdbc.update(query("insert-setting").render(), value, key, category);
        }
    }

    /** The physical columns, soft-deleted ones included. */
    @Override
    public List<String> getColumnList(JdbcWrapper jdbc, String tableName) {
        return Lists.newArrayList(Lists.transform(readColumns(jdbc, tableName), DDLColumn.getColumnNames()));
    }

    // ---------------------------------------------------------------- CapabilitySchemaManagement

    @Override
    public boolean hasSchema(JdbcWrapper jdbc, String schema) {
        return jdbc.queryForOne(query("has-schema").render(), Integer.class, schema) > 0;
    }

    @Override
    public void createSchema(JdbcWrapper jdbc, String schema) {
        jdbc.execute(query("create-schema").with("schema", quoteEntityName(schema)).render());
    }

    @Override
    public void dropSchema(JdbcWrapper jdbc, String schema) {
        jdbc.execute(query("drop-schema").with("schema", quoteEntityName(schema)).render());
    }

    @Override
    public void setDefaultSchema(JdbcWrapper jdbc, String schema) {
        jdbc.execute(query("set-default-schema").with("schema", quoteEntityName(schema)).render());
    }

    // ---------------------------------------------------------------- CapabilityDataManagement

    /**
     * selectFields and whereClause are SQL, already quoted; pkvalue selects the row by its ID.
     * Returns what the extractor returns.
     */
    @Override
    public <T> List<T> readData(JdbcWrapper jdbc, String tablename, String selectFields, String whereClause, String order, Long limit, Long offset, String pkvalue, ResultSetExtractor resultSetReader) {
        List<String> conditions = Lists.newArrayList();
        if (whereClause != null) {
            conditions.add("(" + whereClause + ")");
        }
        if (pkvalue != null) {
            conditions.add(quoteEntityName("ID") + " = ?");
        }
        String sql = query("read-data")
                .with("tablename", quoteEntityName(tablename))
                .with("fieldlist", selectFields)
                .with("whereClause", conditions.isEmpty() ? null : Joiner.on(" AND ").join(conditions))
                .with("order", order)
                .with("limit", limit)
                .with("offset", offset)
                .render();
        return jdbc.query(sql, resultSetReader, pkvalue != null ? new Object[] {Long.valueOf(pkvalue)} : new Object[0]);
    }

    /** Never null: types without a match are VARCHAR. */
    @Override
    public DDLColumn.DataType fromSqlType(JdbcWrapper jdbc, Integer sqlType) {
        switch (MoreObjects.firstNonNull(sqlType, Types.VARCHAR)) {
            case Types.LONGVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.CLOB:
            case Types.NCLOB:
                return DDLColumn.DataType.TEXT;
            case Types.NUMERIC:
            case Types.DECIMAL:
                return DDLColumn.DataType.NUMERIC;
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return DDLColumn.DataType.DOUBLE;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return DDLColumn.DataType.INTEGER;
            case Types.BIGINT:
                return DDLColumn.DataType.BIG_INTEGER;
            case Types.BOOLEAN:
            case Types.BIT:
                return DDLColumn.DataType.BOOLEAN;
            case Types.DATE:
                return DDLColumn.DataType.DATE;
            case Types.TIME:
            case Types.TIME_WITH_TIMEZONE:
                return DDLColumn.DataType.TIME;
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return DDLColumn.DataType.TIMESTAMP;
            default:
                return DDLColumn.DataType.VARCHAR;
        }
    }

    @Override
    public int toSqlType(JdbcWrapper jdbc, DDLColumn.DataType type) {
        switch (type) {
            case NUMERIC:
                return Types.NUMERIC;
            case DOUBLE:
                return Types.DOUBLE;
            case INTEGER:
                return Types.INTEGER;
            case BIG_INTEGER:
                return Types.BIGINT;
            case BOOLEAN:
                return Types.BOOLEAN;
            case DATE:
                return Types.DATE;
            case TIME:
                return Types.TIME;
            case TIMESTAMP:
                return Types.TIMESTAMP;
            case TEXT:
                return Types.LONGVARCHAR;
            default:
                return Types.VARCHAR;
        }
    }

    /** The column names are already quoted. Returns the number of rows changed. */
    @Override
    public Integer writeData(JdbcWrapper jdbc, String tablename, List<String> colNamesList, List<Object> arguments, String pkvalue) {
        List<String> assignments = Lists.newArrayList();
        for (String column : colNamesList) {
            assignments.add(column + " = ?");
        }
        List<Object> args = Lists.newArrayList(arguments);
        args.add(Long.valueOf(pkvalue));
        return jdbc.update(query("write-data").with("table", quoteEntityName(tablename)).with("assignments", Joiner.on(", ").join(assignments)).render(),
                args.toArray());
    }

    /** The column names are not quoted. Returns the ID of the new row. */
    @Override
    public String insertData(JdbcWrapper jdbc, String tablename, List<String> colNamesList, List<Object> arguments) {
        List<String> columns = Lists.newArrayList();
        for (String column : colNamesList) {
            columns.add(quoteEntityName(column));
        }
        Object id = jdbc.insert(query("insert-data")
                .with("table", quoteEntityName(tablename))
                .with("columns", Joiner.on(", ").join(columns))
                .with("values", Joiner.on(", ").join(Collections.nCopies(columns.size(), "?")))
                .render(), arguments.toArray());
        return id != null ? id.toString() : null;
    }

    @Override
    public int removeData(JdbcWrapper jdbc, String tablename, String pkvalue) {
        return jdbc.update(query("remove-data").with("table", quoteEntityName(tablename)).render(), Long.valueOf(pkvalue));
    }

    /**
     * Passes (ID, POSITION) of each row (only those with a POSITION unless includeNulls) to the
     * transformation, and writes back the POSITION it returns when it differs.
     */
    @Override
    public void executeRowMetadataUpgradeTask(JdbcWrapper jdbc, boolean includeNulls, String tableName, Function<Tuple<String, String>, String> transformation) {
        List<Tuple<String, String>> rows = jdbc.queryForList(query("row-metadata").with("table", quoteEntityName(tableName)).with("includeNulls", includeNulls).render(),
                new RowMapper<Tuple<String, String>>() {
                    @Override
                    public Tuple<String, String> mapRow(ResultSet rs, int i) throws SQLException {
                        return Tuple.of(rs.getString(1), rs.getString(2));
                    }
                });
        for (Tuple<String, String> row : rows) {
            String position = transformation.apply(row);
            if (!Objects.equal(position, row.second())) {
                writeData(jdbc, tableName, Lists.newArrayList(quoteEntityName("POSITION")), Lists.<Object>newArrayList(position), row.first());
            }
        }
    }

    // ---------------------------------------------------------------- CapabilityTableManagement

    /**
     * The physical columns, in the order of the spreadsheet's metadata and then in the database's
     * order, with their metadata. Null if the table does not exist.
     */
    @Override
    public DDLTable readTableDefinition(JdbcWrapper jdbc, String name, boolean includeDeletedColumns) {
        List<DDLColumn> physical = readColumns(jdbc, name);
        if (physical.isEmpty()) {
            return null;
        }
        List<DDLTable> stored = !hasSystemTables(jdbc) ? Lists.<DDLTable>newArrayList() : jdbc.queryForList(query("get-table-metadata").render(), new RowMapper<DDLTable>() {
            @Override
            public DDLTable mapRow(ResultSet rs, int i) throws SQLException {
                DDLTable table = LorriRelUtils.gson().fromJson(rs.getString("METADATA"), DDLTable.class);
                table.setLabel(rs.getString("LABEL"));
                table.setReadwrite(TableType.SPREADSHEET.name().equals(rs.getString("TABLE_TYPE")));
                return table;
            }
        }, name);
        DDLTable result = stored.isEmpty() ? new DDLTable(false, name, name) : stored.get(0);
        result.setName(name);

        List<DDLColumn> columns = Lists.newArrayList();
        for (DDLColumn column : result.getColumns()) {
            DDLColumn sqlColumn = Iterables.find(physical, DDLColumn.withName(column.getName()), null);
            if (sqlColumn != null) {
                physical.remove(sqlColumn);
                column.setType(sqlColumn.getType());
                column.setLength(sqlColumn.getLength());
                column.setIntervalDetail(sqlColumn.getIntervalDetail());
                column.setOptions(sqlColumn.getOptions());
                columns.add(column);
            }
        }
        columns.addAll(physical);
        for (Iterator<DDLColumn> iterator = columns.iterator(); iterator.hasNext(); ) {
            DDLColumn column = iterator.next();
            if (!includeDeletedColumns && column.getName().startsWith(DELETED_PREFIX)) {
                iterator.remove();
            }
            column.setStatusPK("ID".equals(column.getName()));
            column.setStatusPosition("POSITION".equals(column.getName()));
        }
        result.setColumns(columns);
        return result;
    }

    @Override
    public void createTable(JdbcWrapper jdbc, DDLTable table) {
        create(jdbc, table.getName(), table.getColumns());
        writeMetadata(jdbc, table, true);
    }

    @Override
    public void renameTable(JdbcWrapper jdbc, String original, String newName) {
        jdbc.execute(query("rename-table").with("table", quoteEntityName(original)).with("newName", quoteEntityName(newName)).render());
        TableType type = newName.startsWith(DELETED_PREFIX) ? TableType.DELETED : TableType.SPREADSHEET;
        jdbc.update(query("rename-table-metadata").render(), newName, type.name(), original);
        for (FormulaDependency.EndpointRole role : FormulaDependency.EndpointRole.values()) {
            jdbc.update(query("rename-formula-dependencies-table").with("role", role.name()).render(), newName, original);
        }
    }

    /**
     * Creates the new table and its metadata. Its columns are created in the physical order of the
     * origin's, so that a dialect can copy the rows column by column (copy-table-2 in
     * dialect-hsql.xml).
     */
    @Override
    public void duplicateTable(JdbcWrapper jdbc, String copyOf, DDLTable newTable) {
        create(jdbc, newTable.getName(), Ordering.explicit(getColumnList(jdbc, copyOf)).onResultOf(DDLColumn.getColumnNames()).sortedCopy(newTable.getColumns()));
        writeMetadata(jdbc, newTable, true);
    }

    @Override
    public boolean hasTable(JdbcWrapper jdbc, String table) {
        return jdbc.queryForOne(query("has-table").render(), Integer.class, table) > 0;
    }

    /** Also removes the metadata and the formula dependencies of the table. */
    @Override
    public void dropTable(JdbcWrapper jdbc, DDLTable table, boolean ifExists, DropBehaviour behaviour) {
        jdbc.execute(query("drop-table").with("table", quoteEntityName(table.getName())).with("ifExists", ifExists).with("behaviour", behaviour.name()).render());
        jdbc.update(query("delete-table-metadata").render(), table.getName());
        jdbc.update(query("delete-table-formula-dependencies").render(), table.getName(), table.getName());
    }

    /** Saves the label and the totals of a spreadsheet. */
    @Override
    public void updateTableMetadata(JdbcWrapper jdbc, DDLTable result) {
        DDLTable current = readForUpdate(jdbc, result.getName());
        if (current != null) {
            current.setLabel(result.getLabel());
            current.setTotals(result.getTotals());
            writeMetadata(jdbc, current, false);
        }
    }

    @Override
    public void addColumn(JdbcWrapper jdbc, DDLTable table, DDLColumn column, DDLColumn beforeColumn) {
        DDLTable current = readForUpdate(jdbc, table.getName());
        jdbc.execute(query("add-column").with("table", quoteEntityName(table.getName())).with("columnDefinition", columnDefinition(column)).render());
        if (current != null) {
            place(current.getColumns(), column.copy(null), beforeColumn != null ? beforeColumn.getName() : null);
            writeMetadata(jdbc, current, false);
        }
    }

    @Override
    public void dropColumn(JdbcWrapper jdbc, DDLTable table, DDLColumn column, DropBehaviour behaviour) {
        DDLTable current = readForUpdate(jdbc, table.getName());
        jdbc.execute(query("drop-column").with("table", quoteEntityName(table.getName())).with("column", quoteEntityName(column.getName()))
                .with("behaviour", behaviour.name()).render());
        if (current != null) {
            Iterables.removeIf(current.getColumns(), DDLColumn.withName(column.getName()));
            writeMetadata(jdbc, current, false);
        }
    }

    /** The column keeps its metadata. */
    @Override
    public void renameColumn(JdbcWrapper jdbc, DDLTable table, DDLColumn originalColumn, DDLColumn newColumn) {
        DDLTable current = readForUpdate(jdbc, table.getName());
        jdbc.execute(query("rename-column").with("table", quoteEntityName(table.getName())).with("column", quoteEntityName(originalColumn.getName()))
                .with("newName", quoteEntityName(newColumn.getName())).render());
        if (current != null) {
            current.getColumnByName(originalColumn.getName()).setName(newColumn.getName());
            writeMetadata(jdbc, current, false);
        }
    }

    /** Places the column before the other one, or last when before is null. */
    @Override
    public void moveColumn(JdbcWrapper jdbc, DDLTable definition, String columnname, String before) {
        DDLTable current = readForUpdate(jdbc, definition.getName());
        if (current != null) {
            DDLColumn column = current.getColumnByName(columnname);
            current.getColumns().remove(column);
            place(current.getColumns(), column, before);
            writeMetadata(jdbc, current, false);
        }
    }

    @Override
    public void changeColumnLabelFormulaWidthAndRenderer(JdbcWrapper jdbc, DDLTable definition, DDLColumn originalColumn, DDLColumn column) {
        DDLTable current = readForUpdate(jdbc, definition.getName());
        if (current != null) {
            DDLColumn stored = current.getColumnByName(originalColumn.getName());
            stored.setLabel(column.getLabel());
            stored.setFormula(column.getFormula());
            stored.setWidth(column.getWidth());
            stored.setRenderer(column.getRenderer());
            stored.setViewRenderer(column.getViewRenderer());
            writeMetadata(jdbc, current, false);
        }
    }

    @Override
    public void changeColumnFormats(JdbcWrapper jdbc, DDLTable definition, DDLColumn originalColumn, DDLColumn column) {
        DDLTable current = readForUpdate(jdbc, definition.getName());
        if (current != null) {
            current.getColumnByName(originalColumn.getName()).setFormats(column.getFormats());
            writeMetadata(jdbc, current, false);
        }
    }

    private List<DDLColumn> readColumns(JdbcWrapper jdbc, String table) {
        return jdbc.queryForList(query("table-columns").render(), new RowMapper<DDLColumn>() {
            @Override
            public DDLColumn mapRow(ResultSet rs, int i) throws SQLException {
                String name = rs.getString("COLUMN_NAME");
                Integer length = getInteger(rs, "CHARACTER_MAXIMUM_LENGTH");
                DDLColumn.DataType type = MoreObjects.firstNonNull(parse(rs.getString("DATA_TYPE"), length).get(), DDLColumn.DataType.VARCHAR);
                DDLColumn column;
                if ("YES".equals(rs.getString("IS_IDENTITY"))) {
                    column = new DDLColumn(name, name, type, DDLColumn.Option.IDENTITY);
                } else if ("NO".equals(rs.getString("IS_NULLABLE"))) {
                    column = new DDLColumn(name, name, type, DDLColumn.Option.NOT_NULL);
                } else {
                    column = new DDLColumn(name, name, type);
                }
                column.setLength(length);
                column.setIntervalDetail(rs.getString("INTERVAL_TYPE"));
                return column;
            }
        }, table);
    }

    /**
     * False on a datasource that was never set up (a read-only one, used for queries only): the
     * plug-in's tables are all there or none is, and then there is no spreadsheet and no entity.
     */
    private boolean hasSystemTables(JdbcWrapper jdbc) {
        return hasTable(jdbc, "LORRIREL_TABLES");
    }

    private void create(JdbcWrapper jdbc, String table, List<DDLColumn> columns) {
        List<String> definitions = Lists.newArrayList();
        for (DDLColumn column : columns) {
            definitions.add(columnDefinition(column));
        }
        jdbc.execute(query("create-table").with("table", quoteEntityName(table)).with("columns", Joiner.on(", ").join(definitions)).render());
    }

    /** The definition of a spreadsheet with all its columns, or null for other tables. */
    private DDLTable readForUpdate(JdbcWrapper jdbc, String table) {
        DDLTable current = readTableDefinition(jdbc, table, true);
        return current != null && current.isReadwrite() ? current : null;
    }

    /** Stores the label, the totals and the columns (with their metadata, in order) of a spreadsheet. */
    private void writeMetadata(JdbcWrapper jdbc, DDLTable table, boolean create) {
        DDLTable stored = new DDLTable();
        stored.setColumns(table.getColumns());
        stored.setTotals(table.getTotals());
        jdbc.update(query(create ? "insert-table-metadata" : "update-table-metadata").render(),
                table.getLabel(), TableType.SPREADSHEET.name(), LorriRelUtils.gson().toJson(stored), table.getName());
    }

    private static void place(List<DDLColumn> columns, DDLColumn column, String before) {
        int index = before != null ? Iterables.indexOf(columns, DDLColumn.withName(before)) : -1;
        columns.add(index >= 0 ? index : columns.size(), column);
    }

    // ---------------------------------------------------------------- CapabilityAuditTrail

    private static final RowMapper<AuditTrailItem> AUDIT_TRAIL_ITEM = new RowMapper<AuditTrailItem>() {
        @Override
        public AuditTrailItem mapRow(ResultSet rs, int i) throws SQLException {
            Calendar timestamp = Calendar.getInstance();
            timestamp.setTime(rs.getTimestamp("CREATED"));
            String dataType = rs.getString("DATA_TYPE");
            return new AuditTrailItem(rs.getInt("ID"), OperationType.valueOf(rs.getString("OPERATION")), rs.getString("TABLE_NAME"),
                    rs.getString("COLUMN_NAME"), getInteger(rs, "ROW_ID"), new Stamp(rs.getString("AUTHOR"), timestamp, rs.getString("SESSION_ID")),
                    dataType != null ? DDLColumn.DataType.valueOf(dataType) : null, rs.getString("OLD_VALUE"), rs.getString("NEW_VALUE"));
        }
    };

    @Override
    public void createAuditTrailTable(JdbcWrapper jdbc) {
        jdbc.execute(query("create-audit-trail-table").with("text", text()).render());
    }

    @Override
    public void saveAuditTrailItem(JdbcWrapper jdbc, AuditTrailItem item) {
        Stamp stamp = item.getStamp();
        jdbc.update(query("insert-audit-trail").render(), item.getOperation().name(), item.getTableName(), item.getColumnName(), item.getRowId(),
                stamp.getUser(), new Timestamp(stamp.getTimestamp().getTimeInMillis()), stamp.getSession(),
                item.getDataType() != null ? item.getDataType().name() : null, item.getOldValue(), item.getNewValue());
    }

    /** Newest first. The filters that are null are not applied; userKey is the author's username. */
    @Override
    public List<AuditTrailItem> listAuditTrail(JdbcWrapper jdbc, String tableName, String columnName, Integer rowId, String userKey, int limit, int offset) {
        return jdbc.queryForList(query("list-audit-trail").render(), AUDIT_TRAIL_ITEM,
                tableName, tableName, columnName, columnName, rowId, rowId, userKey, userKey, offset, limit);
    }

    /** Removes the items older than the given number of days, and returns them, newest first. */
    @Override
    public List<AuditTrailItem> auditTrailTrimByDays(JdbcWrapper jdbc, Integer duration) {
        if (duration == null) {
            return Lists.newArrayList();
        }
        Timestamp limit = new Timestamp(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(duration));
        List<AuditTrailItem> items = jdbc.queryForList(query("list-audit-trail-before").render(), AUDIT_TRAIL_ITEM, limit);
        jdbc.update(query("delete-audit-trail-before").render(), limit);
        return items;
    }

    /** Keeps the given number of newest items, removes the others and returns them, newest first. */
    @Override
    public List<AuditTrailItem> auditTrailTrimByCount(JdbcWrapper jdbc, Integer count) {
        if (count == null) {
            return Lists.newArrayList();
        }
        List<AuditTrailItem> items = jdbc.queryForList(query("list-audit-trail-beyond").render(), AUDIT_TRAIL_ITEM, count);
        if (!items.isEmpty()) {
            jdbc.update(query("delete-audit-trail-up-to").render(), items.get(0).getId());
        }
        return items;
    }

    // ---------------------------------------------------------------- CapabilityFormulas

    @Override
    public void upgradeTask2_createFormulaDependenciesTable(JdbcWrapper jdbc) {
        jdbc.execute(query("create-formula-dependencies-table").with("text", text()).render());
    }

    /** Adds the POSITION column, which holds the cell formulas, to the spreadsheets without one. */
    @Override
    public void upgradeTask2_upgradeExistingTables(JdbcWrapper jdbc) {
        for (Tuple<String, String> table : listLorriRelTableNames(jdbc, false)) {
            DDLTable definition = readTableDefinition(jdbc, table.first(), true);
            if (definition.getColumnByName("POSITION") == null) {
                addColumn(jdbc, definition, DDLColumn.getPositionColumnDDL(), definition.getColumns().size() > 1 ? definition.getColumns().get(1) : null);
            }
        }
    }

    @Override
    public void saveFormulaDependency(JdbcWrapper jdbc, FormulaDependency item) {
        Endpoint origin = item.getOrigin();
        Endpoint destination = item.getDestination();
        jdbc.update(query("insert-formula-dependency").render(), origin.getTableName(), origin.getColumnName(), origin.getRowId(),
                destination.getTableName(), destination.getColumnName(), destination.getRowId(), destination.getFormula());
    }

    /** Removes the dependencies whose end in the given role matches; a null column or row matches any. */
    @Override
    public void removeFormulaDependencies(JdbcWrapper jdbc, Endpoint endpoint, FormulaDependency.EndpointRole role) {
        jdbc.update(query("delete-formula-dependencies").with("role", role.name()).render(), endpoint.getTableName(),
                endpoint.getColumnName(), endpoint.getColumnName(), endpoint.getRowId(), endpoint.getRowId());
    }

    /**
     * The other ends (with the formula of the dependency) of the dependencies whose end in the given
     * role matches the endpoint: with role ORIGIN, the formula cells that read it. A null column or
     * row in the endpoint, and a stored whole-column origin, match any.
     * <p>
     * With cascade, the ends found are followed in turn, and the list comes in an order where each
     * cell comes before the cells that depend on it; a cell met again on a chain throws
     * CircularFormulaException. With includeSelf, the given endpoint is part of the chains, so
     * coming back to it also throws.
     */
    @Override
    public List<Endpoint> listFormulaDependencies(JdbcWrapper jdbc, Endpoint endpoint, FormulaDependency.EndpointRole role, boolean cascade, boolean includeSelf) throws CircularFormulaException {
        List<Endpoint> chain = Lists.newArrayList();
        if (includeSelf) {
            chain.add(new Endpoint(endpoint.getTableName(), endpoint.getColumnName(), endpoint.getRowId()));
        }
        List<Endpoint> result = Lists.newArrayList();
        listFormulaDependencies(jdbc, endpoint, role, cascade, chain, result);
        return result;
    }

    /** Depth first; each end is put in front of the list once everything after it is listed. */
    private void listFormulaDependencies(JdbcWrapper jdbc, Endpoint endpoint, FormulaDependency.EndpointRole role, boolean cascade, List<Endpoint> chain, List<Endpoint> result) {
        FormulaDependency.EndpointRole other = role == FormulaDependency.EndpointRole.ORIGIN ? FormulaDependency.EndpointRole.DESTINATION : FormulaDependency.EndpointRole.ORIGIN;
        List<Endpoint> ends = jdbc.queryForList(query("list-formula-dependencies").with("role", role.name()).with("other", other.name()).render(), new RowMapper<Endpoint>() {
            @Override
            public Endpoint mapRow(ResultSet rs, int i) throws SQLException {
                return new Endpoint(rs.getString("TABLE_NAME"), rs.getString("COLUMN_NAME"), getLong(rs, "ROW_ID"), rs.getString("FORMULA"));
            }
        }, endpoint.getTableName(), endpoint.getColumnName(), endpoint.getColumnName(), endpoint.getRowId(), endpoint.getRowId());

        for (Endpoint end : ends) {
            Endpoint cell = new Endpoint(end.getTableName(), end.getColumnName(), end.getRowId());
            if (chain.contains(cell)) {
                throw new CircularFormulaException("Circular reference: the formula of " + cell + " depends on its own value", end);
            }
            if (result.contains(end)) {
                continue;
            }
            if (cascade) {
                chain.add(cell);
                listFormulaDependencies(jdbc, cell, role, true, chain, result);
                chain.remove(chain.size() - 1);
            }
            result.add(0, end);
        }
    }

    /** Sets the cell to the value of the SQL expression. */
    @Override
    public void executeFormula(JdbcWrapper jdbc, Endpoint endpoint, String sql) {
        jdbc.update(query("execute-formula").with("table", quoteEntityName(endpoint.getTableName())).with("column", quoteEntityName(endpoint.getColumnName()))
                .with("sql", sql).render(), endpoint.getRowId());
    }

    /**
     * Renames the column at both ends of the dependencies, then stores the formulas of the given
     * endpoints (named after the rename) as the formulas of their dependencies.
     */
    @Override
    public void renameColumnInFormulaDependencyTable(JdbcWrapper jdbc, String localTableName, String oldColumnName, String newColumnName, List<Endpoint> endpointsToUpdate) {
        for (FormulaDependency.EndpointRole role : FormulaDependency.EndpointRole.values()) {
            jdbc.update(query("rename-formula-dependencies-column").with("role", role.name()).render(), newColumnName, localTableName, oldColumnName);
        }
        for (Endpoint endpoint : endpointsToUpdate) {
            jdbc.update(query("update-formula-dependencies-formula").render(), endpoint.getFormula(), endpoint.getTableName(), endpoint.getColumnName(), endpoint.getRowId());
        }
    }

    // ---------------------------------------------------------------- CapabilityMonitoring

    /** The sessions of the database, or only the given one. */
    @Override
    public List<RunningQuery> getMonitoringActivity(JdbcWrapper jdbc, Long pid) {
        return jdbc.queryForList(query("monitoring-activity").render(), new RowMapper<RunningQuery>() {
            @Override
            public RunningQuery mapRow(ResultSet rs, int i) throws SQLException {
                return new RunningQuery(getLong(rs, "PID"), rs.getString("USER_NAME"), rs.getTimestamp("BACKEND_START"), rs.getString("STATE"),
                        rs.getBoolean("WAITING"), rs.getString("QUERY"));
            }
        }, pid, pid);
    }

    @Override
    public List<Lock> getMonitoringLocks(JdbcWrapper jdbc) {
        throw new NotImplementedException("Locks are not listed for " + getDialectI18nName());
    }

    @Override
    public List<Cursor> getMonitoringCursors(JdbcWrapper jdbc) {
        throw new NotImplementedException("Cursors are not listed for " + getDialectI18nName());
    }

    @Override
    public List<Map<String, String>> getMonitoringBlockingActivity(JdbcWrapper jdbc) {
        throw new NotImplementedException("Blocking activity is not listed for " + getDialectI18nName());
    }

    @Override
    public String monitoringTerminateBackend(JdbcWrapper jdbc, Long pid) {
        throw new NotImplementedException("Sessions can't be terminated for " + getDialectI18nName());
    }

    // ---------------------------------------------------------------- CapabilityEntities

    private static final RowMapper<Tuple.Truple<Integer, EntityType, String>> ENTITY = new RowMapper<Tuple.Truple<Integer, EntityType, String>>() {
        @Override
        public Tuple.Truple<Integer, EntityType, String> mapRow(ResultSet rs, int i) throws SQLException {
            return Tuple.Truple.of(rs.getInt("ID"), EntityType.valueOf(rs.getString("ENTITY_TYPE")), rs.getString("CONTENT"));
        }
    };

    @Override
    public void upgradeTask3_createEntitiesTable(JdbcWrapper jdbc) {
        jdbc.execute(query("create-entities-table").with("text", text()).render());
    }

    /** Inserts the entity when create is set, else updates the entity with this id. Returns the id. */
    @Override
    public int saveEntity(JdbcWrapper jdbc, EntityType entityType, Integer id, String key, String label, String lastModified, String sql, String content, boolean create) {
        if (create) {
            return ((Number) jdbc.insert(query("insert-entity").render(), key, label, lastModified, sql, content, entityType.name())).intValue();
        }
        jdbc.update(query("update-entity").render(), key, label, lastModified, sql, content, entityType.name(), id);
        return id;
    }

    /** (id, type, content), or null. A null type matches any. */
    @Override
    public Tuple.Truple<Integer, EntityType, String> getEntity(JdbcWrapper jdbc, EntityType entityType, int id) {
        return getEntity(jdbc, entityType, id, null);
    }

    /** Finds the entity by its id when the string is a number, else by its key. A null type matches any. */
    @Override
    public Tuple.Truple<Integer, EntityType, String> getEntity(JdbcWrapper jdbc, EntityType entityType, String id) {
        return getEntity(jdbc, entityType, Ints.tryParse(id), id);
    }

    private Tuple.Truple<Integer, EntityType, String> getEntity(JdbcWrapper jdbc, EntityType entityType, Integer id, String key) {
        if (!hasSystemTables(jdbc)) {
            return null;
        }
        String type = entityType != null ? entityType.name() : null;
        List<Tuple.Truple<Integer, EntityType, String>> list = jdbc.queryForList(query("get-entity").render(), ENTITY, id, key, type, type);
        return list.isEmpty() ? null : list.get(0);
    }

    /** (id, label, content) of the entities of this type. */
    @Override
    public List<Tuple.Truple<Integer, String, String>> getEntities(JdbcWrapper jdbc, EntityType entityType) {
        if (!hasSystemTables(jdbc)) {
            return Lists.newArrayList();
        }
        return jdbc.queryForList(query("list-entities").render(), new RowMapper<Tuple.Truple<Integer, String, String>>() {
            @Override
            public Tuple.Truple<Integer, String, String> mapRow(ResultSet rs, int i) throws SQLException {
                return Tuple.Truple.of(rs.getInt("ID"), rs.getString("LABEL"), rs.getString("CONTENT"));
            }
        }, entityType.name());
    }

    @Override
    public void deleteEntity(JdbcWrapper jdbc, EntityType entityType, String id) {
        deleteEntity(jdbc, entityType, Ints.tryParse(id), id);
    }

    @Override
    public void deleteEntity(JdbcWrapper jdbc, EntityType entityType, int id) {
        deleteEntity(jdbc, entityType, id, null);
    }

    private void deleteEntity(JdbcWrapper jdbc, EntityType entityType, Integer id, String key) {
        String type = entityType != null ? entityType.name() : null;
        jdbc.update(query("delete-entity").render(), id, key, type, type);
    }

    private static Integer getInteger(ResultSet rs, String column) throws SQLException {
        int value = rs.getInt(column);
        return rs.wasNull() ? null : value;
    }

    private static Long getLong(ResultSet rs, String column) throws SQLException {
        long value = rs.getLong(column);
        return rs.wasNull() ? null : value;
    }
}
