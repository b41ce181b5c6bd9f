/*
 * Base for SQL dialects that reads its configuration from the @DialectInfo annotations on its
 * class hierarchy and serves named query templates loaded from XML resources. The constructor
 * walks the runtime class and its superclasses once, recording each annotated class's key and
 * template file with the most-derived class first. That order decides which key the dialect
 * reports and which template wins when several files define the same name. Templates are parsed on
 * the first lookup into a map guarded by the instance lock, and each lookup wraps the text in a
 * fresh Renderable bound to the template engine. resolve binds a JDBC wrapper so callers can
 * invoke the dialect's operations without passing it each time.
 */
package com.lorrirel.dialect.api;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.lorrirel.dialect.exceptions.CircularFormulaException;
import com.lorrirel.dialect.model.DDLColumn;
import com.lorrirel.dialect.model.DDLTable;
import com.lorrirel.dialect.model.audittrail.AuditTrailItem;
import com.lorrirel.dialect.model.formulas.Endpoint;
import com.lorrirel.dialect.model.formulas.FormulaDependency;
import com.lorrirel.dialect.model.monitoring.Cursor;
import com.lorrirel.dialect.model.monitoring.Lock;
import com.lorrirel.dialect.model.monitoring.RunningQuery;
import com.lorrirel.dialect.model.xml.DialectConfig;
import com.lorrirel.spi.TemplateEngine;
import com.lorrirel.spi.models.Tuple;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.bind.JAXB;

import org.apache.commons.io.IOUtils;
import org.springframework.jdbc.core.ResultSetExtractor;

/**
 * Abstract dialects processes templates to retrieve queries
 */
public abstract class AbstractDDLDialect implements DDLDialect {
    /**
     * Handed to every Renderable built by query, so all templates of this dialect render through
     * the same engine.
     */
    protected final TemplateEngine templateEngine;

    private final List<String> keys = Lists.newArrayList();  // This is a List<String> since this dialect might give its capabilities to another dialect
    /**
     * Resource paths in the same order as keys. getQueryTemplate reads them front to back, so a
     * subclass file shadows its superclasses' definitions.
     */
    private final List<String> files = Lists.newArrayList();  // This is a List<String>, as files must be listed in priority order
    private final String i18nName;
    private final CaseSensibility defaultCase;
    private final boolean capabilityReadWrite;  // Whether we can read AND write data to this database
    private final boolean capabilityAutocomplete;  // Whether we can get autocomplete informations for this dialect
    private final boolean capabilityMonitoring;    // Whether we can get monitoring informations for this dialect
    /**
     * Filled from all files on the first lookup and then only read; every access goes through the
     * synchronized getQueryTemplate.
     */
    private final Map<String /*name*/, String /*template*/> queries = Maps.newHashMap();
    private final String titleText;
    private final String titleLink;
    private final String driverName;
    private final String exampleUrl;
    private final String minimumDriverString;
    private final String minimumUrlString;

    public AbstractDDLDialect(TemplateEngine templateEngine) {
        this.templateEngine = templateEngine;

        // getAnnotation on the runtime class sees only an annotation declared on that class,
        // because DialectInfo is not marked @Inherited. Each concrete dialect must therefore carry
        // its own @DialectInfo or construction fails here.
        DialectInfo annotation = getClass().getAnnotation(DialectInfo.class);
        if (annotation == null) {
            throw new IllegalArgumentException("Missing annotation @DialectInfo on " + getClass().getCanonicalName());
        }
        // Descriptive metadata and capability flags come only from the most-derived annotation;
        // superclass annotations contribute just their key and file in the walk below.
        this.i18nName = annotation.i18n();
        this.titleText = annotation.titleText();
        this.titleLink = annotation.titleLink();
        this.defaultCase = annotation.defaultCase();
        this.capabilityReadWrite = annotation.readWrite();
        this.capabilityAutocomplete = annotation.autocomplete();
        this.capabilityMonitoring = annotation.monitoring();
        this.driverName = annotation.driverName();
        this.exampleUrl = annotation.exampleUrl();
        this.minimumDriverString = annotation.minimumDriverString();
        this.minimumUrlString = annotation.minimumUrlString();

        if (queries.isEmpty()) {
            Class<?> clazz = getClass();
            // Climbs until getSuperclass returns null past Object and skips unannotated classes.
            // For example, an annotated B with key "b" extending an annotated A with key "a" gives
            // keys [b, a] and files [B's file, A's file].
            while (clazz != null) {
                annotation = clazz.getAnnotation(DialectInfo.class);
                if (annotation != null) {
                    keys.add(annotation.key());
                    files.add(annotation.file());
                }
                clazz = clazz.getSuperclass();
            }
        }
    }

    /**
     * Returns the query with the given name in the current dialect, or null if it does not exist.
     * Synchronized, as the dialect is shared and the map is filled on the first call.
     */
    private synchronized String getQueryTemplate(String name) {
        // Only a call that finds the map empty loads it; later calls go straight to the lookup.
        // Holding the lock for the whole load makes a concurrent caller wait for the full map
        // instead of reading it half filled.
        if (queries.isEmpty()) {
            // Lazy initialization: we should only get to the initialization point once
            final Pattern padding = Pattern.compile("\\s+[\n\r]+\\s+");  // used to remove superfluous whitespace around new lines

            // Loop list of files
            for (String file : files) {
                // Read XML
                InputStream fileStream = getClass().getClassLoader().getResourceAsStream(file);
                // Paths are resolved through the runtime class's class loader, so each file is a
                // classpath resource name relative to the classpath root.
                DialectConfig config;
                try {
                    // Unmarshals the whole resource at once, and any exception propagates out to
                    // the caller of query.
                    config = JAXB.unmarshal(fileStream, DialectConfig.class);
                } finally {
                    // Runs on success and on failure, so the resource stream is closed even when
                    // unmarshalling throws.
                    IOUtils.closeQuietly(fileStream);
                }

                // Loop queries in the XML
                for (DialectConfig.Query query : config.getQueries()) {
                    // First definition wins. Because files are ordered most-derived first, a query
                    // named in both a subclass file and its parent's file keeps the subclass text.
                    if (!queries.containsKey(query.getName())) {
                        // Collapses whitespace around line breaks to a single newline: "SELECT *
                        // \n    FROM t" becomes "SELECT *\nFROM t". A lone newline between
                        // non-blank characters, as in "a\nb", does not match and stays as it is.
                        String formattedTemplate = padding.matcher(query.getTemplate()).replaceAll("\n");
                        queries.put(query.getName(), formattedTemplate);
                    } // else: we silently discard further queries with the same name, leaving the first one
                }
            }
        }

        // At this stage the 'queries' map is populated, let's just get the query we were interested in
        return queries.get(name);
    }

    /**
     * Looks up the named template, loading all files on first use, and wraps it in a new
     * Renderable for the velocity engine. Each call returns a fresh object, so parameters set with
     * with() on one result never appear in another.
     */
    public Renderable query(String queryName) {
        String template = getQueryTemplate(queryName);

        // An unknown name fails here with a NullPointerException carrying the query name, before a
        // null template can reach the engine.
        Preconditions.checkNotNull(template, "No query defined for %s", queryName);

        return new Renderable(templateEngine, "velocity", queryName, template);
    }

    @Override
    public final String getDialectI18nName() {
        return i18nName;
    }

    @Override
    public String getDialectKey() {
        // The runtime class's own key, which the constructor puts first.
        return keys.get(0);
    }

    @Override
    public final CaseSensibility getDefaultCase() {
        return defaultCase;
    }

    @Override
    public final boolean isCapabilityReadwrite() {
        return capabilityReadWrite;
    }

    @Override
    public final boolean isCapabilityAutocomplete() {
        return capabilityAutocomplete;
    }

    @Override
    public final boolean isCapabilityMonitoring() {
        return capabilityMonitoring;
    }

    @Override
    public final String getMinimumUrlString() {
        return minimumUrlString;
    }

    @Override
    public final String getMinimumDriverString() {
        return minimumDriverString;
    }

    @Override
    public final String getExampleUrl() {
        return exampleUrl;
    }

    @Override
    public final String getDriverName() {
        return driverName;
    }

    @Override
    public final String getTitleLink() {
        return titleLink;
    }

    @Override
    public final String getTitleText() {
        return titleText;
    }

    /**
     * True for the dialect's own key and for the key of any annotated superclass, so a derived
     * dialect passes checks written for the dialect it extends.
     */
    @Override
    public boolean is(String dialectKey) {
        return keys.contains(dialectKey);
    }

    /**
     * Returns a view that captures jdbc and forwards each call to the matching dialect method with
     * jdbc added as the first argument. The view keeps no state beyond the wrapper and the
     * enclosing dialect.
     */
    @Override
    public ResolvedDialect resolve(JdbcWrapper jdbc) {
        return new ResolvedDialect() {
            // Fixed to the enclosing dialect, so getDialect and every forward reach the same
            // instance.
            private final DDLDialect parent = AbstractDDLDialect.this;
            @Override
            public DDLDialect getDialect() {
                return parent;
            }

            @Override
            public DDLTable readTableDefinition(String tablename, boolean includeDeletedColumns) {
                return parent.readTableDefinition(jdbc, tablename, includeDeletedColumns);
            }

            @Override
            public int countUpTo101(String tableName) {
                return parent.countUpTo101(jdbc, tableName);
            }

            @Override
            public void createTable(DDLTable table) {
                parent.createTable(jdbc, table);
            }

            @Override
            public void renameTable(String original, String newName) {
                parent.renameTable(jdbc, original, newName);
            }

            @Override
            public void duplicateTable(String copyOf, DDLTable newTable) {
                parent.duplicateTable(jdbc, copyOf, newTable);
            }

            @Override
            public boolean hasTable(String table) {
                return parent.hasTable(jdbc, table);
            }

            @Override
            public void dropTable(DDLTable table, boolean ifExists, DropBehaviour behaviour) {
                parent.dropTable(jdbc, table, ifExists, behaviour);
            }

            // Named differently on the two sides: updateTable here forwards to
            // updateTableMetadata.
            @Override
            public void updateTable(DDLTable result) {
                parent.updateTableMetadata(jdbc, result);
            }

            @Override
            public void addColumn(DDLTable table, DDLColumn column, DDLColumn beforeColumn) {
                parent.addColumn(jdbc, table, column, beforeColumn);
            }

            @Override
            public void dropColumn(DDLTable table, DDLColumn column, DropBehaviour behaviour) {
                parent.dropColumn(jdbc, table, column, behaviour);
            }

            @Override
            public void renameColumn(DDLTable table, DDLColumn originalColumn, DDLColumn newColumn) {
                parent.renameColumn(jdbc, table, originalColumn, newColumn);
            }

            @Override
            public void changeColumnType(DDLTable definition, DDLColumn originalColumn, DDLColumn newColumn) {
                parent.changeColumnType(jdbc, definition, originalColumn, newColumn);
            }

            @Override
            public void moveColumn(DDLTable definition, String columnname, String before) {
                parent.moveColumn(jdbc, definition, columnname, before);
            }

            @Override
            public void changeColumnLabelFormulaWidthAndRenderer(DDLTable definition, DDLColumn originalColumn, DDLColumn column) {
                parent.changeColumnLabelFormulaWidthAndRenderer(jdbc, definition, originalColumn, column);
            }

            @Override
            public void changeColumnFormats(DDLTable definition, DDLColumn originalColumn, DDLColumn column) {
                parent.changeColumnFormats(jdbc, definition, originalColumn, column);
            }

            @Override
            public <T> List<T> readData(String tablename, String selectFields, String whereClause, String order, Long limit, Long offset, String pkvalue, ResultSetExtractor resultSetReader) {
                return parent.readData(jdbc, tablename, selectFields, whereClause, order, limit, offset, pkvalue, resultSetReader);
            }

            @Override
            public DDLColumn.DataType fromSqlType(Integer sqlType) {
                return parent.fromSqlType(jdbc, sqlType);
            }

            @Override
            public int toSqlType(DDLColumn.DataType type) {
                return parent.toSqlType(jdbc, type);
            }

            @Override
            public Integer writeData(String tablename, List<String> colNamesList, List<Object> arguments, String pkvalue) {
                return parent.writeData(jdbc, tablename, colNamesList, arguments, pkvalue);
            }

            @Override
            public String insertData(String tablename, List<String> colNamesList, List<Object> arguments) {
                return parent.insertData(jdbc, tablename, colNamesList, arguments);
            }

            @Override
            public int removeData(String tablename, String pkvalue) {
                return parent.removeData(jdbc, tablename, pkvalue);
            }

            @Override
            public boolean hasSchema(String schema) {
                return parent.hasSchema(jdbc, schema);
            }

            @Override
            public void createSchema(String schema) {
                parent.createSchema(jdbc, schema);
            }

            @Override
            public void dropSchema(String schema) {
                parent.dropSchema(jdbc, schema);
            }

            @Override
            public void setDefaultSchema(String schema) {
                parent.setDefaultSchema(jdbc, schema);
            }

            // Always passes includeSystem as false, so this view never lists system tables; the
            // other variant is reachable only on the dialect itself.
            @Override
            public List<Tuple<String, String>> listLorriRelTableNames() {
                return parent.listLorriRelTableNames(jdbc, false);
            }

            @Override
            public <T> T queryForTotals(List<String> fieldList, String sql, List<Object> arguments, ResultSetExtractor applier) {
                return parent.queryForTotals(jdbc, fieldList, sql, arguments, applier);
            }

            @Override
            public Renderable getStatementForReadData() {
                return parent.getStatementForReadData(jdbc);
            }

            @Override
            public void saveAuditTrailItem(AuditTrailItem item) {
                parent.saveAuditTrailItem(jdbc, item);
            }

            @Override
            public List<AuditTrailItem> listAuditTrail(String tableName, String columnName, Integer rowId, String author, int limit, int offset) {
                return parent.listAuditTrail(jdbc, tableName, columnName, rowId, author, limit, offset);
            }

            @Override
            public String getSettings(String category, String key) {
                return parent.getSettings(jdbc, category, key);
            }

            @Override
            public void setSettings(String category, String key, String value) {
                parent.setSettings(jdbc, category, key, value);
            }

            @Override
            public List<String> getColumnList(String tableName) {
                return parent.getColumnList(jdbc, tableName);
            }

            @Override
            public List<AuditTrailItem> auditTrailTrimByDays(Integer duration) {
               return parent.auditTrailTrimByDays(jdbc, duration);
            }

            @Override
            public List<AuditTrailItem> auditTrailTrimByCount(Integer count) {
                return parent.auditTrailTrimByCount(jdbc, count);
            }

            @Override
            public List<RunningQuery> getMonitoringActivity(Long pid) {
                return parent.getMonitoringActivity(jdbc, pid);
            }

            @Override
            public List<Lock> getMonitoringLocks() {
                return parent.getMonitoringLocks(jdbc);
            }

            @Override
            public List<Cursor> getMonitoringCursors() {
                return parent.getMonitoringCursors(jdbc);
            }

            @Override
            public List<Map<String, String>> getMonitoringBlockingActivity() {
                return parent.getMonitoringBlockingActivity(jdbc);
            }

            @Override
            public String monitoringTerminateBackend(Long pid) {
                return parent.monitoringTerminateBackend(jdbc, pid);
            }

            @Override
            public void saveFormulaDependency(FormulaDependency item) {
                parent.saveFormulaDependency(jdbc, item);
            }

            // A CircularFormulaException from the dialect passes through to the caller unchanged.
            @Override
            public List<Endpoint> listFormulaDependencies(Endpoint endpoint, FormulaDependency.EndpointRole role, boolean cascade, boolean includeSelf) throws CircularFormulaException {
                return parent.listFormulaDependencies(jdbc, endpoint, role, cascade, includeSelf);
            }

            @Override
            public void removeFormulaDependencies(Endpoint endpoint, FormulaDependency.EndpointRole role) {
               parent.removeFormulaDependencies(jdbc, endpoint, role);
            }

            @Override
            public void executeFormula(Endpoint endpoint, String sql) {
                parent.executeFormula(jdbc, endpoint, sql);
            }

            @Override
            public void executeRowMetadataUpgradeTask(boolean includeNulls, String tableName, Function<Tuple<String, String>, String> transformation) {
                parent.executeRowMetadataUpgradeTask(jdbc, includeNulls, tableName, transformation);
            }

            @Override
            public void renameColumnInFormulaDependencyTable(String localTableName, String oldColumnName, String newColumnName, List<Endpoint> endpointsToUpdate) {
                parent.renameColumnInFormulaDependencyTable(jdbc, localTableName, oldColumnName, newColumnName, endpointsToUpdate);
            }

        };
    }

}
