package com.lorrirel.core.core;

import com.google.common.collect.Lists;
import com.lorrirel.core.api.AutocompleteManager;
import com.lorrirel.core.api.LorriRelConnector;
import com.lorrirel.core.api.Transaction;
import com.lorrirel.core.api.model.Mode;
import com.lorrirel.core.api.model.OpenConnection;
import com.lorrirel.core.api.model.events.TableCreatedEvent;
import com.lorrirel.core.api.model.events.TableStructureChangeEvent;
import com.lorrirel.core.model.Context;
import com.lorrirel.dialect.api.ResolvedDialect;
import com.lorrirel.dialect.model.DDLTable;
import com.lorrirel.spi.CacheManager;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class AutocompleteManagerImpl implements AutocompleteManager {
    private final CacheManager.Cache<DatabaseSchema> schemaCache;
    private final CacheManager.Cache<DDLTable> tableCache;
    private final LorriRelConnector connector;

    private static final String CURRENT_SCHEMA = "current schema";

    public AutocompleteManagerImpl(CacheManager cacheManager, LorriRelConnector connector) {
        this.connector = connector;
        this.schemaCache = cacheManager.getCache("com.lorrirel.lorrirel-base-plugin.schemas", DatabaseSchema.class);
        this.tableCache = cacheManager.getCache("com.lorrirel.lorrirel-base-plugin.tables", DDLTable.class, true, null);
    }

    //********************************************************************************
    // Cache invalidation
    //********************************************************************************

    @Override
    public void on(TableStructureChangeEvent event) {
        tableCache.remove(event.getContext() + "-" + event.getTablename());
        DatabaseSchema schema = schemaCache.get(event.getContext());
        if (schema != null) {
            // Table definitions are grouped by schema name, so drop the group holding the changed table
            schema.getTables().remove(CURRENT_SCHEMA);
        }
    }

    @Override
    public void on(TableCreatedEvent event) {
        // Invalidate the entire schema cache because it changes the table list
        schemaCache.removeAll();
    }

    @Override
    public DatabaseSchema getDatabaseSchema(final String contextString, final String table, Context context) {
        return connector.execute(context, Mode.READ_ONLY, new Transaction<DatabaseSchema>() {
            @Override
            public DatabaseSchema call(OpenConnection connection) throws Exception {
                final ResolvedDialect jdbc = connection.jdbc();

                // Fetching a full table is heavy, so we limit the amount of tables we can fetch per request
                // A one-element array, so that the anonymous class below can decrement it
                final int[] counter = new int[] { 10 };

                final DatabaseSchema schema = schemaCache.getOrSet(contextString, new CacheManager.InitialValue<DatabaseSchema>() {
                    @Override
                    public DatabaseSchema generate() {
                        DatabaseSchema schema = new DatabaseSchema();
                        schema.setDialect(connection.dialect().getDialectI18nName());
                        schema.setDialectDefaultCase(connection.dialect().getDefaultCase().toString());
                        schema.setTableNames(connection.dialect().listTables(connection.jdbcWrapper(), null, null, false));
                        return schema;
                    }
                });

                // All tables are put in the default schema
                List<DDLTable> schemaTables = schema.getTables().get(CURRENT_SCHEMA);
                if (schemaTables == null) {
                    schemaTables = Lists.newArrayList();
                    schema.getTables().put(CURRENT_SCHEMA, schemaTables);
                }

                final List<String> tablesToFetch;
                if (StringUtils.isNotBlank(table)) { // Tables are provided: make sure they are loaded

                    tablesToFetch = Lists.newArrayList(table.split(",\\s*"));

                } else { // No table provided: fill in as many tables as we can, up to "counter" tables

                    tablesToFetch = schema.getTableNames();
                }

                for (int i=0; i<tablesToFetch.size() && counter[0] > 0; i++) {
                    final String tablename = tablesToFetch.get(i);
                    if (!schema.hasTableDef(CURRENT_SCHEMA, tablename)) {
                        final DDLTable tableDef = tableCache.getOrSet(contextString + "-" + tablename, new CacheManager.InitialValue<DDLTable>() { // Every context has its own keys in the "table" cache
                            @Override
                            public DDLTable generate() {
                                counter[0]--;
                                return jdbc.readTableDefinition(tablename, false);
                            }
                        });
                        if (tableDef != null) {
                            schema.addTable(CURRENT_SCHEMA, tableDef);
                        }
                    }
                }

                return schema;
            }
        });
    }

}
