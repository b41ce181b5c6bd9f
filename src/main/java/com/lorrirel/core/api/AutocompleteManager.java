/*
 * The two on methods receive table creation and structure change events, and getDatabaseSchema
 * answers for a context string, a table and a Context. DatabaseSchema is Serializable and carries
 * the dialect, its default case, the table names and, grouped by schema name, the table
 * definitions added so far through addTable. hasTableDef checks whether a definition is already
 * present.
 */
package com.lorrirel.core.api;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.lorrirel.core.api.model.events.TableCreatedEvent;
import com.lorrirel.core.api.model.events.TableStructureChangeEvent;
import com.lorrirel.core.model.Context;
import com.lorrirel.dialect.model.DDLTable;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/** Table names and definitions of a context, for the autocompletion of the editors. */
public interface AutocompleteManager {

    void on(TableStructureChangeEvent event);

    void on(TableCreatedEvent event);

    DatabaseSchema getDatabaseSchema(String contextString, String table, Context context);

    /** The table names of a schema, and the definitions loaded so far, grouped by schema name. */
    class DatabaseSchema implements Serializable {
        private String dialect;
        private String dialectDefaultCase;
        private List<String> tableNames;
        /**
         * A LinkedHashMap keeps the schemas in insertion order; it is final and created empty, so
         * getTables never returns null.
         */
        private final Map<String, List<DDLTable>> tables = Maps.newLinkedHashMap();

        public void setDialect(String dialect) { this.dialect = dialect; }
        public void setDialectDefaultCase(String dialectDefaultCase) { this.dialectDefaultCase = dialectDefaultCase; }
        public List<String> getTableNames() { return tableNames; }
        public void setTableNames(List<String> tableNames) { this.tableNames = tableNames; }
        public Map<String, List<DDLTable>> getTables() { return tables; }

        /**
         * A linear scan with an exact, case-sensitive name match; an unknown schema gives false.
         */
        public boolean hasTableDef(String schemaName, String table) {
            List<DDLTable> list = tables.get(schemaName);
            if (list != null) {
                for (DDLTable t : list) {
                    if (t.getName().equals(table)) return true;
                }
            }
            return false;
        }

        /**
         * The schema's list is created on first use; no duplicate check is made, so adding the
         * same table twice stores it twice.
         */
        public void addTable(String schemaName, DDLTable table) {
            List<DDLTable> list = tables.get(schemaName);
            if (list == null) {
                list = Lists.newArrayList();
                tables.put(schemaName, list);
            }
            list.add(table);
        }
    }
}
