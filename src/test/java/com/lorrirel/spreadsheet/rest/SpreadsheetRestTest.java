/*
 * Drives the spreadsheet REST endpoints over HTTP through the HostTestSupport helpers call,
 * callJson and get, acting as admin, as user or with no user. Each test checks status codes and
 * fragments of the returned JSON or HTML. Class setup completes the host's setup and adds the
 * premium module, which spreadsheets need, and teardown removes the module again; the last test
 * removes and re-adds it itself. Most tests start from the four-column sheet built by create and
 * use their own T1_ table name.
 */
package com.lorrirel.spreadsheet.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lorrirel.HostTestSupport;

/** The spreadsheet REST jobs (RootResource, DataResource) on the space DS, which inherits the global datasource. */
public class SpreadsheetRestTest extends HostTestSupport {
    /**
     * Base path for the space DS; tests append a table name and sub-paths such as /data. Paths
     * without the "space:" prefix are refused with 400, as refusesBadContexts… shows.
     */
    private static final String DS = "/rest/lorrirel/1.0/space:DS/";

    @BeforeClass
    public static void licensed() throws Exception {
        completeSetup();
        // Without the premium module, creating a spreadsheet gives 403 "The license is invalid for
        // Spreadsheets.", as the last test shows.
        addPremiumModule();
    }

    @AfterClass
    public static void unlicensed() throws Exception {
        removePremiumModule();
    }

    /** Creates a sheet ITEM, PRICE, DOUBLED (column formula PRICE * 2), TOTAL. */
    private static Response create(String name) throws Exception {
        // Rows sent to such a sheet carry one more cell than there are declared columns, and that
        // leading cell comes first. It is empty on insert and carries cell formulas in the tests
        // that set them (T1_ZERO, with three columns, takes four cells).
        return call("PUT", DS + name, "admin", "{\"name\":\"" + name + "\",\"columns\":[{\"name\":\"ITEM\",\"type\":\"VARCHAR\",\"length\":20},"
                + "{\"name\":\"PRICE\",\"type\":\"INTEGER\"},{\"name\":\"DOUBLED\",\"type\":\"INTEGER\",\"formula\":\"PRICE * 2\"},{\"name\":\"TOTAL\",\"type\":\"INTEGER\"}]}");
    }

    @Test
    public void createsASpreadsheetAndReadsItsDefinition() throws Exception {
        Response created = create("T1_CREATE");
        assertEquals(created.body, 200, created.status);
        // The label defaults to the name, and the POSITION column is added to the declared ones.
        assertTrue(created.body, created.body.contains("\"label\":\"T1_CREATE\"") && created.body.contains("\"name\":\"POSITION\""));
        Response read = get(DS + "T1_CREATE", "admin");
        assertEquals(read.body, 200, read.status);
        assertTrue(read.body, read.body.contains("\"tableDef\":{\"name\":\"T1_CREATE\""));
        // Creating an existing name again gives 409.
        assertEquals(409, create("T1_CREATE").status);
    }

    @Test
    public void listsTheEntitiesOfAnInheritingSpace() throws Exception {
        create("T1_LIST");
        Response list = get("/rest/lorrirel/1.0/space:DS", "user");
        assertEquals(list.body, 200, list.status);
        // A non-admin user sees each entity of the space as [name, label, type].
        assertTrue(list.body, list.body.contains("[\"T1_LIST\",\"T1_LIST\",\"SPREADSHEET\"]"));
    }

    @Test
    public void duplicatesASpreadsheetWithItsRows() throws Exception {
        create("T1_ORIGINAL");
        call("POST", DS + "T1_ORIGINAL/data", "admin", "[[[\"\"],[\"pear\"],[\"5\"],[\"\"],[\"\"]]]");
        // copyOf copies the source's columns and rows; the body gives only the new name, so the
        // label again defaults to it.
        Response copy = call("PUT", DS + "T1_COPY?copyOf=T1_ORIGINAL", "admin", "{\"name\":\"T1_COPY\"}");
        assertEquals(copy.body, 200, copy.status);
        assertTrue(copy.body, copy.body.contains("\"name\":\"T1_COPY\",\"label\":\"T1_COPY\""));
        // Each cell reads back as a two-value array: ITEM shows HTML-wrapped "pear" then "pear",
        // and PRICE shows "5" twice.
        assertTrue(get(DS + "T1_COPY/data", "admin").body.contains("<p>pear</p>\",\"pear\"],[\"5\",\"5\"]"));
    }

    @Test
    public void relabelsAndSetsTotalsWithOldAndNewDefinitionsInTheAuditTrail() throws Exception {
        create("T1_AUDITED");
        // Turns on full auditing for DS; the finally block turns it off so other tests run
        // unaudited.
        setAuditTrailPolicy("DS", "KEEP_ALL", null);
        try {
            call("POST", DS + "T1_AUDITED/data", "admin", "[[[\"\"],[\"fig\"],[\"2\"],[\"\"],[\"\"]],[[\"\"],[\"kiwi\"],[\"3\"],[\"\"],[\"\"]]]");
            Response label = callJson("PUT", DS + "T1_AUDITED/label", "admin", "Fruit prices");
            assertEquals(label.body, 200, label.status);
            assertTrue(label.body, label.body.contains("\"label\":\"Fruit prices\""));
            Response totals = call("PUT", DS + "T1_AUDITED/totals", "admin", "[{\"name\":\"SUM_PRICE\",\"calculation\":\"SUM(PRICE)\"}]");
            assertEquals(totals.body, 200, totals.status);
            // SUM(PRICE) over fig 2 and kiwi 3 gives 5.
            assertTrue(totals.body, totals.body.contains("SUM_PRICE") && totals.body.contains("\"5\""));
            // The audit page is HTML; turning &quot; into ' lets the expected JSON be written
            // inline.
            String trail = get("/lorrirel-base-plugin/audittrail.action?key=DS&table=T1_AUDITED", "admin").body.replace("&quot;", "'");
            // Old value, then new value
            assertTrue(trail, trail.contains("<td>{'label':'T1_AUDITED'}</td>\n<td>{'label':'Fruit prices'}</td>"));
            // Each change is logged with the whole definition before and after, so the totals
            // entry repeats the new label.
            assertTrue(trail, trail.contains("<td>{'label':'Fruit prices'}</td>\n<td>{'label':'Fruit prices','totals':[{'name':'SUM_PRICE'"));
        } finally {
            setAuditTrailPolicy("DS", "disabled", null);
        }
    }

    @Test
    public void dropsASpreadsheet() throws Exception {
        create("T1_DROP");
        Response drop = call("DELETE", DS + "T1_DROP", "admin", null);
        assertEquals(drop.body, 200, drop.status);
        assertEquals("Entity dropped: T1_DROP", drop.body);
        assertEquals(404, get(DS + "T1_DROP", "admin").status);
        // Deleting an already dropped table gives 304, not 404.
        assertEquals(304, call("DELETE", DS + "T1_DROP", "admin", null).status);
    }

    @Test
    public void insertsReadsInPagesAndDeletesRowsWithTheColumnFormula() throws Exception {
        create("T1_ROWS");
        Response inserted = call("POST", DS + "T1_ROWS/data", "admin", "[[[\"\"],[\"apple\"],[\"3\"],[\"\"],[\"\"]],[[\"\"],[\"plum\"],[\"4\"],[\"\"],[\"\"]]]");
        assertEquals(inserted.body, 201, inserted.status);
        // DOUBLED is computed at insert: apple's PRICE 3 gives ["6",null], with the first value
        // PRICE*2 and the second null.
        assertTrue(inserted.body, inserted.body.contains("\"insertedData\":[1,2]") && inserted.body.contains("[\"6\",null]"));
        Response page = get(DS + "T1_ROWS/data?limit=1&offset=1", "user");
        assertEquals(page.body, 200, page.status);
        // "count" is the total row count (2), not the page size. With limit 1 and offset 1 only
        // plum is returned, with DOUBLED 4*2 = 8.
        assertTrue(page.body, page.body.contains("\"count\":2") && page.body.contains("plum\"],[\"4\",\"4\"],[\"8\",null]") && !page.body.contains("apple"));
        Response deleted = call("DELETE", DS + "T1_ROWS/data/1", "admin", null);
        // A deleted row gives 201, and deleting it again gives 404.
        assertEquals(deleted.body, 201, deleted.status);
        assertEquals(404, call("DELETE", DS + "T1_ROWS/data/1", "admin", null).status);
        assertEquals(200, call("PUT", DS + "T1_ZERO", "admin", "{\"name\":\"T1_ZERO\",\"columns\":[{\"name\":\"ITEM\",\"type\":\"VARCHAR\",\"length\":20},"
                + "{\"name\":\"PRICE\",\"type\":\"INTEGER\"},{\"name\":\"CALC\",\"type\":\"INTEGER\",\"formula\":\"10 / PRICE\"}]}").status);
        // kiwi's PRICE 0 makes CALC = 10 / 0 fail. The insert still answers 201 with both ids,
        // reporting the division error and the row in the body.
        Response failing = call("POST", DS + "T1_ZERO/data", "admin", "[[[\"\"],[\"fig\"],[\"2\"],[\"\"]],[[\"\"],[\"kiwi\"],[\"0\"],[\"\"]]]");
        assertEquals(failing.body, 201, failing.status);
        assertTrue(failing.body, failing.body.contains("\"insertedData\":[1,2]") && failing.body.contains("division by zero") && failing.body.contains("kiwi"));
        String kept = get(DS + "T1_ZERO/data", "admin").body;
        // Both rows stay stored despite kiwi's failing formula.
        assertTrue(kept, kept.contains("\"count\":2") && kept.contains("fig") && kept.contains("kiwi"));
    }

    @Test
    public void aToUrlColumnFormulaKeepsQuotedArgumentsWithCommas() throws Exception {
        assertEquals(200, call("PUT", DS + "T1_URL", "admin", "{\"name\":\"T1_URL\",\"columns\":[{\"name\":\"ITEM\",\"type\":\"VARCHAR\",\"length\":20},"
                + "{\"name\":\"LINK\",\"type\":\"VARCHAR\",\"length\":100,\"formula\":\"=TO_URL('http://x/%s?a=1,2', ITEM, 'see, more')\"}]}").status);
        call("POST", DS + "T1_URL/data", "admin", "[[[\"\"],[\"fig\"],[\"\"]]]");
        String data = get(DS + "T1_URL/data", "admin").body;
        // Commas inside quoted arguments don't split them: %s takes ITEM ("fig") and "see, more"
        // follows after a space.
        assertTrue(data, data.contains("http://x/fig?a=1,2 see, more"));
    }

    @Test
    public void previewsADraftQuery() throws Exception {
        create("T1_PREVIEW");
        call("POST", DS + "T1_PREVIEW/data", "admin", "[[[\"\"],[\"lime\"],[\"7\"],[\"\"],[\"\"]]]");
        // "QUERY-" with no name runs an unsaved query; lime's PRICE 7 gives NEXT = 7 + 1 = 8.
        Response preview = call("POST", DS + "QUERY-/data/preview", "admin", "{\"sql\":\"SELECT ITEM, PRICE + 1 AS NEXT FROM T1_PREVIEW\"}");
        assertEquals(preview.body, 200, preview.status);
        assertTrue(preview.body, preview.body.contains("lime\"],[\"8\",\"8\"]"));
        Response copied = call("POST", DS + "QUERY-/data/preview?forcePreflight=true", "admin", "{\"sql\":\"SELECT 7 AS ID, 7 AS LORRIREL_ID, ITEM FROM T1_PREVIEW\","
                + "\"systemColumnsMode\":\"COPY\",\"ddlCols\":[{\"name\":\"ID\",\"type\":\"INTEGER\"},{\"name\":\"ITEM\",\"type\":\"VARCHAR\"}]}");
        // With forcePreflight and systemColumnsMode COPY, the given ID value 7 reads back as
        // ["7","7"], and the response describes the ID column from ddlCols.
        assertTrue(copied.body, copied.body.contains("[\"7\",\"7\"]") && copied.body.contains("{\"name\":\"ID\""));
    }

    @Test
    public void editsARowAndRunsItsCellFormulaAgainWhenItsSourceChanges() throws Exception {
        create("T1_CELLS");
        call("POST", DS + "T1_CELLS/data", "admin", "[[[\"\"],[\"melon\"],[\"2\"],[\"\"],[\"\"]]]");
        // The leading cell sets a cell formula on TOTAL; the update answers 206, and TOTAL becomes
        // 2*10 = 20.
        Response formula = call("PUT", DS + "T1_CELLS/data/1", "admin", "[[\"{\\\"c_TOTAL\\\":{\\\"formula\\\":\\\"=PRICE*10\\\"}}\"],[\"melon\"],[\"2\"],[\"\"],[\"\"]]");
        assertEquals(formula.body, 206, formula.status);
        assertTrue(formula.body, formula.body.contains("[\"20\",\"20\"]"));
        // X-COL-NAMES limits the update to PRICE, so the body holds one cell. Setting PRICE to 3
        // recomputes DOUBLED (3*2 = 6) and the cell formula TOTAL (3*10 = 30).
        Response edited = callJson("PUT", DS + "T1_CELLS/data/1", "admin", "[[\"3\"]]", "X-COL-NAMES", "PRICE");
        assertEquals(edited.body, 206, edited.status);
        assertTrue(edited.body, edited.body.contains("[\"6\",null],[\"30\",\"30\"]"));
    }

    @Test
    public void aBadOrCircularCellFormulaIsRefused() throws Exception {
        create("T1_BAD");
        call("POST", DS + "T1_BAD/data", "admin", "[[[\"\"],[\"date\"],[\"1\"],[\"\"],[\"\"]]]");
        // An incomplete formula is refused with 400 FORMULA_ERROR before anything is stored.
        Response syntax = call("PUT", DS + "T1_BAD/data/1", "admin", "[[\"{\\\"c_TOTAL\\\":{\\\"formula\\\":\\\"=PRICE*\\\"}}\"],[\"date\"],[\"1\"],[\"\"],[\"\"]]");
        assertEquals(syntax.body, 400, syntax.status);
        assertTrue(syntax.body, syntax.body.contains("\"type\":\"FORMULA_ERROR\",\"message\":\"This formula is incorrect."));
        // TOTAL referring to itself is a circular reference and is refused the same way.
        Response circular = call("PUT", DS + "T1_BAD/data/1", "admin", "[[\"{\\\"c_TOTAL\\\":{\\\"formula\\\":\\\"=TOTAL+1\\\"}}\"],[\"date\"],[\"1\"],[\"\"],[\"\"]]");
        assertEquals(circular.body, 400, circular.status);
        assertTrue(circular.body, circular.body.contains("\"type\":\"FORMULA_ERROR\",\"message\":\"Circular reference"));
    }

    @Test
    public void refusesBadContextsUnknownTablesAndUsersWithoutRights() throws Exception {
        create("T1_RULES");
        assertEquals(400, get("/rest/lorrirel/1.0/DS/T1_RULES", "admin").status);
        assertEquals(400, get("/rest/lorrirel/1.0/DS/T1_RULES/data", "admin").status);
        assertEquals(404, get(DS + "T1_NOSUCH", "admin").status);
        // With no user, listing the space gives 401, while reading a table's data gives 403.
        assertEquals(401, get("/rest/lorrirel/1.0/space:DS", null).status);
        assertEquals(403, get(DS + "T1_RULES/data", null).status);
        Response plain = call("DELETE", DS + "T1_RULES", "user", null);
        assertEquals(403, plain.status);
        // A user without CRUD permission on the space cannot drop a table; the message names the
        // permission needed.
        assertTrue(plain.body, plain.body.contains("User user must have CRUD permission for the space 'Demo space'"));
    }

    @Test
    public void withoutThePremiumPluginSpreadsheetsAreRefusedButDraftQueriesRun() throws Exception {
        // The finally block restores the module so later tests can still create spreadsheets.
        removePremiumModule();
        try {
            Response refused = create("T1_UNLICENSED");
            assertEquals(403, refused.status);
            assertTrue(refused.body, refused.body.contains("The license is invalid for Spreadsheets."));
            assertEquals(403, get(DS + "T1_UNLICENSED/data", "admin").status);
            // Draft query previews need no premium module; the VALUES(0) subquery gives a one-row
            // source.
            assertEquals(200, call("POST", DS + "QUERY-/data/preview", "admin", "{\"sql\":\"SELECT 1 AS ONE FROM (VALUES(0))\"}").status);
        } finally {
            addPremiumModule();
        }
    }
}
