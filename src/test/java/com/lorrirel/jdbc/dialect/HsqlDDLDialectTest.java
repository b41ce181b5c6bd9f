/*
 * Tests the HSQL DDL dialect against an in-memory HSQLDB registered under the "dialect-hsql"
 * context. Class setup stores a direct, read-write connection whose dialect is HsqlDDLDialect, and
 * teardown replaces it with a disabled one. Almost every test runs its steps through
 * inTransaction, which passes the lambda the open connection's resolved dialect, raw dialect and
 * JDBC wrapper. The sheet and spreadsheets helpers build a five-column spreadsheet and list table
 * names with their labels, and ROWS flattens query results into comparable strings. One test
 * builds dialects directly, with no connection, and looks up a named query from four threads at
 * once.
 */
package com.lorrirel.jdbc.dialect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.ResultSetExtractor;

import com.google.common.collect.Lists;
import com.lorrirel.HostTestSupport;
import com.lorrirel.core.api.ConfigurationPersister;
import com.lorrirel.core.api.LorriRelConnector;
import com.lorrirel.core.api.Transaction;
import com.lorrirel.core.api.model.ConnectionDetails;
import com.lorrirel.core.api.model.Mode;
import com.lorrirel.core.api.model.OpenConnection;
import com.lorrirel.core.model.Context;
import com.lorrirel.dialect.api.CapabilityEntities.EntityType;
import com.lorrirel.dialect.api.DDLDialect;
import com.lorrirel.dialect.api.JdbcWrapper;
import com.lorrirel.dialect.api.ResolvedDialect;
import com.lorrirel.dialect.exceptions.CircularFormulaException;
import com.lorrirel.dialect.model.DDLColumn;
import com.lorrirel.dialect.model.DDLColumn.DataType;
import com.lorrirel.dialect.model.DDLTable;
import com.lorrirel.dialect.model.TotalColumn;
import com.lorrirel.dialect.model.audittrail.AuditTrailItem;
import com.lorrirel.dialect.model.audittrail.OperationType;
import com.lorrirel.dialect.model.audittrail.Stamp;
import com.lorrirel.dialect.model.formulas.Endpoint;
import com.lorrirel.dialect.model.formulas.FormulaDependency;
import com.lorrirel.dialect.model.formulas.FormulaDependency.EndpointRole;
import com.lorrirel.spi.models.Tuple;

/** The HSQL dialect, as the host hands it to the connector, on an in-memory HSQLDB whose system tables the connector creates. */
public class HsqlDDLDialectTest extends HostTestSupport {
    /**
     * Passed to createDirect as the connection's dialect, by class name; the first test checks
     * that the dialect handed back really is an HsqlDDLDialect.
     */
    private static final String HSQL = "com.lorrirel.jdbc.dialect.HsqlDDLDialect";
    /**
     * Setup, teardown and every inTransaction call share this context, so all tests use one
     * database. Each test therefore uses its own table prefix (dlt_, dln_, dlr_, dla_, dlf) so
     * their tables stay apart even if one test's tables outlive it.
     */
    private static final Context CONTEXT = Context.byName("dialect-hsql");
    /** Each row as its values joined with "|". */
    private static final ResultSetExtractor<List<String>> ROWS = rs -> {
        // Builds each row as column 1 followed by "|" and each further column in order: ID 1, NAME
        // "item 1" gives "1|item 1". A null in a later column is appended as the text "null".
        List<String> rows = new ArrayList<String>();
        while (rs.next()) {
            StringBuilder row = new StringBuilder(rs.getString(1));
            for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++) row.append('|').append(rs.getString(i));
            rows.add(row.toString());
        }
        return rows;
    };

    /**
     * Lambda target that lets test bodies throw checked exceptions. inTransaction fills r with
     * cnx.jdbc(), d with cnx.dialect() and jdbc with cnx.jdbcWrapper().
     */
    private interface Work { void run(ResolvedDialect r, DDLDialect d, JdbcWrapper jdbc) throws Exception; }

    @BeforeClass
    public static void datasource() throws Exception {
        // Registers the HSQLDB driver, the dialect class, the in-memory URL and user SA with an
        // empty password, in READ_WRITE mode.
        host().getContainer().get(ConfigurationPersister.class).updateConnectionDetails(ConnectionDetails.createDirect(CONTEXT,
                "org.hsqldb.jdbcDriver", HSQL, "jdbc:hsqldb:mem:dialect-hsql", "SA", "", null, null, null, null, Mode.READ_WRITE));
    }

    @AfterClass
    public static void removeDatasource() throws Exception {
        // Leaves the context disabled after the class's tests, so the host keeps no live
        // connection for it.
        host().getContainer().get(ConfigurationPersister.class).updateConnectionDetails(ConnectionDetails.createDisabled(CONTEXT));
    }

    private static void inTransaction(final Work work) throws Exception {
        // The connector opens a READ_WRITE connection for CONTEXT and runs call with it. Any
        // exception from the work propagates out through call's throws clause and then out of the
        // test.
        host().getContainer().get(LorriRelConnector.class).execute(CONTEXT, Mode.READ_WRITE, new Transaction<Void>() {
            @Override
            public Void call(OpenConnection cnx) throws Exception {
                work.run(cnx.jdbc(), cnx.dialect(), cnx.jdbcWrapper());
                return null;
            }
        });
    }

    /** A spreadsheet ID, POSITION, NAME, PRICE, QTY with the given number of rows "item i", i + 0.5, i. */
    private static void sheet(ResolvedDialect r, String name, int rows) {
        // Column indexes follow the list below: 0 ID, 1 POSITION, 2 NAME, 3 PRICE, 4 QTY.
        DDLTable table = new DDLTable(name);
        table.setLabel("Sheet " + name);
        table.getColumns().addAll(Arrays.asList(new DDLColumn("ID", "#", DataType.INTEGER, DDLColumn.Option.IDENTITY),
                DDLColumn.getPositionColumnDDL(), new DDLColumn("NAME", "Name", DataType.VARCHAR),
                new DDLColumn("PRICE", "Price", DataType.NUMERIC), new DDLColumn("QTY", "Quantity", DataType.INTEGER)));
        table.getColumns().get(2).setLength(40);
        table.getColumns().get(2).setWidth(120);
        // Sets the formula on PRICE, which is only stored in the definition. The rows below write
        // PRICE directly, and the tests read it back as written (3.50000 for row 3), not as QTY*2.
        table.getColumns().get(3).setFormula("=QTY*2");
        r.createTable(table);
        for (int i = 1; i <= rows; i++) {
            // Each row is made in two steps: insertData adds an empty row with a null POSITION and
            // returns its identity as a string, then writeData fills NAME, PRICE and QTY of that
            // row and must report one row changed. For i = 2 this writes "item 2", 2.5 and 2.
            String id = r.insertData(name, Lists.newArrayList("POSITION"), Lists.<Object>newArrayList((Object) null));
            assertEquals(Integer.valueOf(1), r.writeData(name, Lists.newArrayList("\"NAME\"", "\"PRICE\"", "\"QTY\""),
                    Lists.<Object>newArrayList("item " + i, new BigDecimal(i + ".5"), i), id));
        }
    }

    /**
     * Gives each LorriRel table as "name=label", for example "dlt_copy=Copy".
     */
    private static List<String> spreadsheets(ResolvedDialect r) {
        List<String> names = new ArrayList<String>();
        for (Tuple<String, String> t : r.listLorriRelTableNames()) names.add(t.first() + "=" + t.second());
        return names;
    }

    @Test
    public void aSpreadsheetIsCreatedReadBackRelabelledDuplicatedSoftDeletedAndDropped() throws Exception {
        inTransaction((r, d, jdbc) -> {
            assertTrue(d instanceof HsqlDDLDialect);
            sheet(r, "dlt_sheet", 2);
            DDLTable back = r.readTableDefinition("dlt_sheet", false);
            assertEquals("Sheet dlt_sheet", back.getLabel());
            // Columns come back in creation order, including POSITION, which getPositionColumnDDL
            // added.
            assertEquals(Arrays.asList("ID", "POSITION", "NAME", "PRICE", "QTY"), Lists.transform(back.getColumns(), DDLColumn.getColumnNames()));
            // The IDENTITY column is read back as the primary key.
            assertTrue(back.getColumnByName("ID").isStatusPK());
            DDLColumn name = back.getColumnByName("NAME");
            assertEquals(Arrays.asList("Name", 40, 120), Arrays.asList(name.getLabel(), name.getLength(), name.getWidth()));
            assertEquals("=QTY*2", back.getColumnByName("PRICE").getFormula());
            back.setLabel("Renamed");
            r.updateTable(back);
            // Reads the relabelled table again as the template for the copy; only the name and
            // label are changed before duplicateTable.
            DDLTable copy = r.readTableDefinition("dlt_sheet", true);
            copy.setName("dlt_copy");
            copy.setLabel("Copy");
            r.duplicateTable("dlt_sheet", copy);
            DDLTable copyBack = r.readTableDefinition("dlt_copy", false);
            assertEquals(Arrays.<Object>asList("Copy", 120), Arrays.asList(copyBack.getLabel(), copyBack.getColumnByName("NAME").getWidth()));
            // The copy holds the source's two rows, with their IDs kept.
            assertEquals(Arrays.asList("1|item 1", "2|item 2"), r.readData("dlt_copy", "\"ID\", \"NAME\"", null, "\"ID\"", null, null, null, ROWS));
            // The copy's identity continues after the copied rows, so the next insert gets 3
            // rather than 1.
            assertEquals("3", r.insertData("dlt_copy", Lists.newArrayList("POSITION"), Lists.<Object>newArrayList((Object) null)));
            assertTrue(spreadsheets(r).containsAll(Arrays.asList("dlt_copy=Copy", "dlt_sheet=Renamed")));
            // Renaming with the "_DELETED_" prefix is enough to drop the table from
            // listLorriRelTableNames, as the next assertion checks.
            r.renameTable("dlt_copy", "_DELETED_dlt_copy");
            assertFalse(spreadsheets(r).toString(), spreadsheets(r).toString().contains("dlt_copy"));
            r.dropTable(new DDLTable("_DELETED_dlt_copy"), true, DDLDialect.DropBehaviour.CASCADE);
            // After the drop, hasTable gives false and readTableDefinition gives null rather than
            // throwing.
            assertEquals(Arrays.asList(false, null), Arrays.asList(r.hasTable("_DELETED_dlt_copy"), r.readTableDefinition("_DELETED_dlt_copy", false)));
        });
    }

    @Test
    public void aNotNullTextColumnIsCreatedNotNull() throws Exception {
        inTransaction((r, d, jdbc) -> {
            DDLTable table = new DDLTable("dln_text");
            table.getColumns().add(new DDLColumn("NOTE", "Note", DataType.TEXT, DDLColumn.Option.NOT_NULL));
            r.createTable(table);
            // Exactly one row is expected, so createTable added no ID or POSITION column here. The
            // lowercase name only matches because HSQLDB keeps the case of a quoted identifier and
            // upper-cases an unquoted one, which shows the dialect quoted the name.
            assertEquals(Arrays.asList("NO"), jdbc.query("SELECT IS_NULLABLE FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'dln_text'", ROWS));
        });
    }

    @Test
    public void threadsLookingUpTheFirstQueriesOfANewDialectAllFindThem() throws Exception {
        // The pool and the barrier both have size 4. await only returns once all four tasks are
        // running together, so a smaller pool would leave the tasks waiting forever.
        ExecutorService pool = Executors.newFixedThreadPool(4);
        try {
            for (int i = 0; i < 50; i++) {
                // A fresh dialect each round makes the four concurrent lookups its very first
                // ones. Fifty rounds give the race many chances to show.
                final HsqlDDLDialect d = new HsqlDDLDialect(null, null, null);
                final CyclicBarrier start = new CyclicBarrier(4);
                List<Future<String>> lookups = new ArrayList<Future<String>>();
                for (int t = 0; t < 4; t++) lookups.add(pool.submit(() -> { start.await(); return d.query("create-audit-trail-table").getName(); }));
                // get rethrows any failure from a lookup as an ExecutionException, which fails the
                // test.
                for (Future<String> lookup : lookups) assertEquals("create-audit-trail-table", lookup.get());
            }
        } finally {
            pool.shutdown();
        }
    }

    @Test
    public void rowsAreInsertedWrittenReadInPagesAndRemoved() throws Exception {
        inTransaction((r, d, jdbc) -> {
            sheet(r, "dlr_rows", 5);
            // The last argument before ROWS selects the row with ID "3". NUMERIC PRICE reads back
            // with five decimals, so 3.5 gives "3.50000".
            assertEquals(Arrays.asList("item 3|3.50000|3"), r.readData("dlr_rows", "\"NAME\", \"PRICE\", \"QTY\"", null, null, null, null, "3", ROWS));
            // QTY > 1 keeps IDs 2 to 5; ordered by ID DESC they are 5, 4, 3, 2. 2L acts as the
            // limit and 1L as the offset: skipping 5 and taking two leaves 4 and 3.
            assertEquals(Arrays.asList("4|item 4", "3|item 3"), r.readData("dlr_rows", "\"ID\", \"NAME\"", "\"QTY\" > 1", "\"ID\" DESC", 2L, 1L, null, ROWS));
            assertEquals(1, r.removeData("dlr_rows", "5"));
            // Removing a row that is already gone returns 0 instead of failing.
            assertEquals(0, r.removeData("dlr_rows", "5"));
            assertEquals(4, r.countUpTo101("dlr_rows"));
        });
    }

    @Test
    public void totalsAreStoredWithTheTableAndComputedOverTheQuery() throws Exception {
        inTransaction((r, d, jdbc) -> {
            sheet(r, "dlt_totals", 4);
            DDLTable table = r.readTableDefinition("dlt_totals", false);
            TotalColumn sum = new TotalColumn();
            sum.setName("SUMQ");
            sum.setCalculation("SUM(\"QTY\")");
            table.setTotals(Lists.newArrayList(sum));
            // updateTable stores the totals with the table; the next line reads them back from a
            // fresh definition.
            r.updateTable(table);
            assertEquals("SUM(\"QTY\")", r.readTableDefinition("dlt_totals", false).getTotals().get(0).getCalculation());
            // Totals are computed over the given query, not only the stored ones (MAXP was never
            // saved). "ID" > 1 keeps rows 2 to 4, so SUM(QTY) = 2+3+4 = 9 and MAX(PRICE) = 4.5.
            assertEquals(Arrays.asList("9|4.50000"), r.queryForTotals(Lists.newArrayList("SUM(\"QTY\") \"SUMQ\"", "MAX(\"PRICE\") \"MAXP\""),
                    "SELECT * FROM \"dlt_totals\" WHERE \"ID\" > ?", Lists.<Object>newArrayList(1), ROWS));
        });
    }

    @Test
    public void settingsAreUpsertedPerCategoryANullCategoryIncluded() throws Exception {
        inTransaction((r, d, jdbc) -> {
            assertNull(r.getSettings(null, "dls-key"));
            // Two writes to the same null-category key leave one value, the last one. The
            // "dls-category" entry is kept apart from the null-category one.
            r.setSettings(null, "dls-key", "first");
            r.setSettings(null, "dls-key", "second");
            r.setSettings("dls-category", "dls-key", "other");
            assertEquals("second", r.getSettings(null, "dls-key"));
            assertEquals("other", r.getSettings("dls-category", "dls-key"));
        });
    }

    @Test
    public void theAuditTrailIsListedNewestFirstFilteredAndTrimmedByDaysAndByCount() throws Exception {
        inTransaction((r, d, jdbc) -> {
            // Ten days old, so only this item falls outside the five days used for trimming below.
            Calendar old = Calendar.getInstance();
            old.add(Calendar.DAY_OF_MONTH, -10);
            r.saveAuditTrailItem(new AuditTrailItem(OperationType.TABLE_DROP, "dla_gone", null, null, new Stamp("alice", old, null), null, "dla_gone", "_DELETED_dla_gone"));
            r.saveAuditTrailItem(new AuditTrailItem(OperationType.UPDATE, "dla_sheet", "NAME", 1, new Stamp("bob", Calendar.getInstance(), "s1"), DataType.VARCHAR, "a", "b"));
            r.saveAuditTrailItem(new AuditTrailItem(OperationType.INSERT, "dla_sheet", "ID", 2, new Stamp("alice", Calendar.getInstance(), null), DataType.INTEGER, null, "2"));
            List<String> all = new ArrayList<String>();
            for (AuditTrailItem item : r.listAuditTrail(null, null, null, null, 10, 0)) all.add(item.getOperation() + " " + item.getTableName() + " " + item.getStamp().getUser() + " " + item.getNewValue());
            // Listing runs newest first, the reverse of the order in which the items were saved.
            assertEquals(Arrays.asList("INSERT dla_sheet alice 2", "UPDATE dla_sheet bob b", "TABLE_DROP dla_gone alice _DELETED_dla_gone"), all);
            // Filtering on table dla_sheet and user bob leaves only the UPDATE, which keeps its
            // old value, data type and session.
            List<AuditTrailItem> bobs = r.listAuditTrail("dla_sheet", null, null, "bob", 10, 0);
            assertEquals(Arrays.asList(1, "a", DataType.VARCHAR, "s1"), Arrays.asList(bobs.size(), bobs.get(0).getOldValue(), bobs.get(0).getDataType(), bobs.get(0).getStamp().getSession()));
            // Trimming by days returns the items it removed: only the ten-day-old TABLE_DROP,
            // whose old value is the table name.
            List<AuditTrailItem> byDays = r.auditTrailTrimByDays(5);
            assertEquals(Arrays.asList(1, OperationType.TABLE_DROP, "dla_gone"), Arrays.asList(byDays.size(), byDays.get(0).getOperation(), byDays.get(0).getOldValue()));
            // With two items left, keeping one removes and returns the older UPDATE on NAME. The
            // listing after it shows only the INSERT on ID.
            assertEquals("NAME", r.auditTrailTrimByCount(1).get(0).getColumnName());
            List<AuditTrailItem> left = r.listAuditTrail(null, null, null, null, 10, 0);
            assertEquals(Arrays.asList(1, "ID"), Arrays.asList(left.size(), left.get(0).getColumnName()));
        });
    }

    @Test
    public void formulaDependenciesCascadeInDependencyOrderAndACycleIsRefused() throws Exception {
        inTransaction((r, d, jdbc) -> {
            // Builds a chain of origin-to-destination links: PRICE#1 feeds TOTAL#1, TOTAL#1 feeds
            // TOTAL#2, and the whole TOTAL column (null row) feeds dlf_report.SUM#1.
            r.saveFormulaDependency(new FormulaDependency(new Endpoint("dlf", "PRICE", 1L), new Endpoint("dlf", "TOTAL", 1L, "=PRICE*QTY")));
            r.saveFormulaDependency(new FormulaDependency(new Endpoint("dlf", "TOTAL", 1L), new Endpoint("dlf", "TOTAL", 2L, "=TOTAL#1+1")));
            r.saveFormulaDependency(new FormulaDependency(new Endpoint("dlf", "TOTAL", null), new Endpoint("dlf_report", "SUM", 1L, "=SUM(dlf.TOTAL)")));
            Endpoint price = new Endpoint("dlf", "PRICE", 1L);
            // With cascade false, only the direct destination of PRICE#1 is listed.
            assertEquals("[dlf.TOTAL#1]", r.listFormulaDependencies(price, EndpointRole.ORIGIN, false, true).toString());
            List<Endpoint> cascade = r.listFormulaDependencies(price, EndpointRole.ORIGIN, true, true);
            // With cascade true, the chain is followed in dependency order. SUM#1 is reached
            // because its origin is the whole TOTAL column.
            assertEquals("[dlf.TOTAL#1, dlf.TOTAL#2, dlf_report.SUM#1]", cascade.toString());
            // A listed destination carries the formula saved with it.
            assertEquals("=PRICE*QTY", cascade.get(0).getFormula());
            // Searching by DESTINATION goes backwards: TOTAL#2's origin is TOTAL#1.
            assertEquals("[dlf.TOTAL#1]", r.listFormulaDependencies(new Endpoint("dlf", "TOTAL", 2L), EndpointRole.DESTINATION, false, false).toString());
            // This link closes a loop PRICE#1 → TOTAL#1 → TOTAL#2 → PRICE#1, so the cascade below
            // must throw instead of running forever.
            r.saveFormulaDependency(new FormulaDependency(new Endpoint("dlf", "TOTAL", 2L), new Endpoint("dlf", "PRICE", 1L, "=TOTAL#2")));
            try {
                r.listFormulaDependencies(price, EndpointRole.ORIGIN, true, true);
                fail("CircularFormulaException expected");
            } catch (CircularFormulaException e) {
                assertEquals("dlf", e.getEndpoint().getTableName());
            }
            // Removing every link whose destination is PRICE#1 breaks the loop, and the cascade
            // gives its three endpoints again.
            r.removeFormulaDependencies(new Endpoint("dlf", "PRICE", 1L), EndpointRole.DESTINATION);
            assertEquals(3, r.listFormulaDependencies(price, EndpointRole.ORIGIN, true, true).size());
        });
    }

    @Test
    public void entitiesAreSavedReadByIdAndByKeyListedAndDeleted() throws Exception {
        inTransaction((r, d, jdbc) -> {
            // A null id creates the entity and returns its new id.
            int query = d.saveEntity(jdbc, EntityType.QUERY, null, "dle-query", "Query", "2024-01-01", "SELECT 1", "{\"v\":1}", true);
            int joint = d.saveEntity(jdbc, EntityType.JOINT_TABLE, null, "dle-joint", "Joint", null, null, "{\"v\":2}", true);
            // Passing an existing id updates that entity in place and returns the same id.
            assertEquals(query, d.saveEntity(jdbc, EntityType.QUERY, query, "dle-query", "Query 2", "2024-01-02", "SELECT 2", "{\"v\":3}", false));
            Tuple.Truple<Integer, EntityType, String> byId = d.getEntity(jdbc, EntityType.QUERY, query);
            assertEquals(Arrays.<Object>asList(query, EntityType.QUERY, "{\"v\":3}"), Arrays.asList(byId.first(), byId.second(), byId.third()));
            // With a null type and a string, the entity is found by its key. The next line shows
            // that the id written as a string finds it too.
            Tuple.Truple<Integer, EntityType, String> byKey = d.getEntity(jdbc, null, "dle-joint");
            assertEquals(Arrays.<Object>asList(joint, EntityType.JOINT_TABLE), Arrays.asList(byKey.first(), byKey.second()));
            assertEquals(byKey.first(), d.getEntity(jdbc, null, Integer.toString(joint)).first());
            // Asking for an id under the wrong type gives null.
            assertNull(d.getEntity(jdbc, EntityType.QUERY, joint));
            // A listed entity gives its id, label and content; the values are those of the update.
            Tuple.Truple<Integer, String, String> listed = d.getEntities(jdbc, EntityType.QUERY).get(0);
            assertEquals(Arrays.<Object>asList(query, "Query 2", "{\"v\":3}"), Arrays.asList(listed.first(), listed.second(), listed.third()));
            d.deleteEntity(jdbc, EntityType.QUERY, query);
            // Entities can be deleted by id or by key; both lists must be empty afterwards.
            d.deleteEntity(jdbc, EntityType.JOINT_TABLE, "dle-joint");
            assertEquals(0, d.getEntities(jdbc, EntityType.QUERY).size() + d.getEntities(jdbc, EntityType.JOINT_TABLE).size());
        });
    }
}
