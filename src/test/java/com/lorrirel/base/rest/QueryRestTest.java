/*
 * Exercises the saved-query REST resource of the space DS over HTTP: creating, listing, reading,
 * updating and deleting queries, rendering their results as HTML with user parameters and totals,
 * purging caches, and the row-data endpoint. A create helper posts JSON, asserts 201 and extracts
 * the new numeric id with a regex, and most tests start from it. Labels begin with QRT, and only
 * deletesAQuery removes what it creates, so queries build up in DS across tests. One test bypasses
 * REST and writes a malformed entity through the dialect, to check that findAll still returns the
 * valid queries.
 */
package com.lorrirel.base.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import com.lorrirel.HostTestSupport;
import com.lorrirel.core.api.LorriRelConnector;
import com.lorrirel.core.api.QueryPersistenceManager;
import com.lorrirel.core.api.Transaction;
import com.lorrirel.core.api.model.Mode;
import com.lorrirel.core.api.model.OpenConnection;
import com.lorrirel.core.model.Context;
import com.lorrirel.core.model.query.Query;
import com.lorrirel.dialect.api.CapabilityEntities.EntityType;

/** The saved-query REST jobs (QueryResource) on the space DS, which inherits the global datasource. */
public class QueryRestTest extends HostTestSupport {
    /**
     * Base path of the query resource scoped to DS; the context segment is space: followed by the
     * space key.
     */
    private static final String Q = "/rest/lorrirel/1.0/query/space:DS";

    @BeforeClass
    public static void setUp() throws Exception {
        // Runs the shared setup helper once, before any test in the class.
        completeSetup();
    }

    /** Saves a query as the administrator and returns its id. */
    private static String create(String label, String sql, String more) throws Exception {
        // The JSON is built by concatenation, so label and sql must not contain quotes or
        // backslashes; more is appended raw and must begin with a comma, as WHO does.
        Response created = post(Q, "admin", "{\"label\":\"" + label + "\",\"sql\":\"" + sql + "\"" + more + "}");
        assertEquals(created.body, 201, created.status);
        // The first numeric id field in the 201 answer is taken as the query id and returned as a
        // string, ready to be put into paths.
        Matcher id = Pattern.compile("\"id\":(\\d+)").matcher(created.body);
        assertTrue(created.body, id.find());
        return id.group(1);
    }

    /**
     * One user parameter named $who of type 0; requests supply its value as user-parameter-who,
     * the name without the dollar sign.
     */
    private static final String WHO = ",\"userParameters\":[{\"name\":\"$who\",\"label\":\"Who\",\"type\":0}]";

    @Test
    public void createsAndReadsAQuery() throws Exception {
        // FROM (VALUES(0)) is a one-row table, so each such query returns exactly one row.
        String id = create("QRT read", "SELECT 1 AS ONE FROM (VALUES(0))", "");
        Response read = get(Q + "/" + id, "admin");
        assertEquals(200, read.status);
        assertTrue(read.body, read.body.contains("\"label\":\"QRT read\"") && read.body.contains("SELECT 1 AS ONE"));
    }

    @Test
    public void listsTheQueries() throws Exception {
        String id = create("QRT listed", "SELECT 1 FROM (VALUES(0))", "");
        // The plain user may list the queries; the list maps each id to its label as an id-label
        // pair.
        Response list = get(Q, "user");
        assertEquals(200, list.status);
        assertTrue(list.body, list.body.contains("\"" + id + "\":\"QRT listed\""));
    }

    @Test
    public void findAllSkipsAStoredQueryWithInvalidJson() throws Exception {
        create("QRT beside broken", "SELECT 1 FROM (VALUES(0))", "");
        Context ds = Context.bySpace("DS");
        // Writes directly through the connector in read-write mode on DS, going past the REST
        // resource, so the stored JSON can be the invalid text made of a single opening brace.
        host().getContainer().get(LorriRelConnector.class).execute(ds, Mode.READ_WRITE, new Transaction<Integer>() {
            @Override
            public Integer call(OpenConnection cnx) {
                // Saves a query entity labelled QRT broken whose content is an unterminated JSON
                // object.
                return cnx.dialect().saveEntity(cnx.jdbcWrapper(), EntityType.QUERY, null, null, "QRT broken", null, null, "{", true);
            }
        });
        List<Query> all = host().getContainer().get(QueryPersistenceManager.class).findAll(ds);
        // findAll must still return the valid query saved beside the broken one instead of failing
        // on it.
        assertTrue(all.toString(), all.stream().anyMatch(q -> "QRT beside broken".equals(q.getLabel())));
    }

    @Test
    public void updatesAQuery() throws Exception {
        String id = create("QRT before", "SELECT 1 FROM (VALUES(0))", "");
        // The update is posted to the id path and answers 200, unlike the 201 of a create.
        Response updated = post(Q + "/" + id, "admin", "{\"label\":\"QRT after\",\"sql\":\"SELECT 2 FROM (VALUES(0))\",\"persistInDb\":true}");
        assertEquals(updated.body, 200, updated.status);
        assertTrue(get(Q + "/" + id, "admin").body.contains("\"label\":\"QRT after\""));
    }

    @Test
    public void deletesAQuery() throws Exception {
        String id = create("QRT deleted", "SELECT 1 FROM (VALUES(0))", "");
        // DELETE goes through the generic call helper; after it, reading the same id gives 404.
        assertEquals(200, call("DELETE", Q + "/" + id, "admin", null).status);
        assertEquals(404, get(Q + "/" + id, "admin").status);
    }

    @Test
    public void rendersResultsAsHtmlWithUserParameterValues() throws Exception {
        String id = create("QRT greeting", "SELECT '$who' AS WHO FROM (VALUES(0))", WHO);
        // The saved query is rendered for the plain user with $who replaced by the value of
        // user-parameter-who, which shows up as the cell's data-editor-value.
        Response saved = get(Q + "/" + id + "/results?user-parameter-who=Alice", "user");
        assertEquals(200, saved.status);
        assertTrue(saved.body, saved.body.contains("<table") && saved.body.contains("data-editor-value=\"Alice\""));
        // Posting SQL to the results path renders that draft with the given parameter values
        // instead of the saved SQL; the N column proves the draft was used.
        Response draft = post(Q + "/" + id + "/results?user-parameter-who=Bob", "admin",
                "{\"sql\":\"SELECT '$who' AS WHO, 3 AS N FROM (VALUES(0))\"" + WHO + "}");
        assertTrue(draft.body, draft.body.contains("data-editor-value=\"Bob\"") && draft.body.contains(">N<"));
    }

    @Test
    public void rendersANullABigintAndAPositionColumnWithoutId() throws Exception {
        // One row with a POSITION column, a null string, a value beyond the int range and null
        // integer and boolean columns; 5000000000 exceeds 2147483647, so it has to survive as a
        // long.
        String id = create("QRT cells", "SELECT 7 AS POSITION, CAST(NULL AS VARCHAR(5)) AS NOTHING, CAST(5000000000 AS BIGINT) AS BIG, "
                + "CAST(NULL AS INTEGER) AS NOINT, CAST(NULL AS BOOLEAN) AS NOBOOL FROM (VALUES(0))", "");
        String html = get(Q + "/" + id + "/results", "user").body;
        // A null string renders as an empty data-editor-value, and the bigint keeps all ten
        // digits.
        assertTrue(html, html.contains("data-editor-value=\"\"") && html.contains("data-editor-value=\"5000000000\""));
        // SQL NULL in an integer or boolean cell is no 0 and no false
        assertTrue(html, !html.contains("data-editor-value=\"0\"") && !html.contains("data-editor-value=\"false\""));
    }

    @Test
    public void rendersASavedQueryWithItsTotalsOrTheirError() throws Exception {
        // Two rows, (1, 2) and (3, 4), so SUM(A) is 4 and MAX(B) is 4.
        String sql = "SELECT 1 AS A, 2 AS B FROM (VALUES(0)) UNION ALL SELECT 3, 4 FROM (VALUES(0))";
        String id = create("QRT totals", sql, ",\"totals\":[{\"name\":\"A\",\"calculation\":\"SUM(A)\"},{\"name\":\"B\",\"calculation\":\"MAX(B)\"}]");
        String html = get(Q + "/" + id + "/results", "user").body;
        // The footer starts with an empty total cell, followed by the totals of A and B, both 4.
        assertTrue(html, html.contains("data-editor-value=\"3\"") && html.contains("<tfoot><tr class=\"totals\"><td class=\"total\">&nbsp;</td>"
                + "<td class=\"total\">4</td><td class=\"total\">4</td></tr></tfoot>"));
        // A total that names an unknown column still renders the rows, and the HSQLDB error text
        // appears in place of the totals.
        String bad = create("QRT bad totals", sql, ",\"totals\":[{\"name\":\"A\",\"calculation\":\"SUM(NOSUCH)\"}]");
        html = get(Q + "/" + bad + "/results", "user").body;
        assertTrue(html, html.contains("data-editor-value=\"3\"") && html.contains("Error while rendering totals: user lacks privilege or object not found: NOSUCH"));
    }

    @Test
    public void purgesTheCaches() throws Exception {
        String id = create("QRT purged", "SELECT 1 FROM (VALUES(0))", "");
        // PURGE is allowed for the plain user on both the query list and one query's results, and
        // each answers the text purged.
        assertEquals("purged", call("PURGE", Q, "user", null).body);
        assertEquals("purged", call("PURGE", Q + "/" + id + "/results", "user", null).body);
    }

    @Test
    public void answersUnknownIdsMalformedContextsAndRefusals() throws Exception {
        // An unknown id answers 404 for the JSON read and for the HTML results, and the HTML body
        // also names the id.
        assertEquals(404, get(Q + "/99999", "admin").status);
        Response html = get(Q + "/99999/results", "admin");
        assertEquals(html.body, 404, html.status);
        assertTrue(html.body, html.body.contains("Can't find query 99999"));
        // A context segment without the space: form is refused with 400.
        assertEquals(400, get("/rest/lorrirel/1.0/query/bogus", "admin").status);
        String id = create("QRT guarded", "SELECT 1 FROM (VALUES(0))", "");
        assertEquals(403, post(Q, "user", "{\"label\":\"QRT refused\",\"sql\":\"SELECT 1 FROM (VALUES(0))\"}").status);
        assertEquals(403, call("DELETE", Q + "/" + id, "user", null).status);
        // With no user, reading an existing query gets 403 rather than 404.
        assertEquals(403, get(Q + "/" + id, null).status);
    }

    @Test
    public void rowsOfAQueryWithUserParametersAskForTheirValues() throws Exception {
        String id = create("QRT ask", "SELECT '$who' AS WHO FROM (VALUES(0))", WHO);
        // The row-data path is the context followed by QUERY- and the id; without parameter values
        // it answers 400 with a FILL_USER_PARAMETERS request that lists $who.
        Response rows = get("/rest/lorrirel/1.0/space:DS/QUERY-" + id + "/data", "admin");
        assertEquals(400, rows.status);
        assertTrue(rows.body, rows.body.contains("\"type\":\"FILL_USER_PARAMETERS\"") && rows.body.contains("\"name\":\"$who\""));
    }

    @Test
    public void aParameterWhoseNameStartsAnotherLeavesTheLongerOneAlone() throws Exception {
        // $a is a prefix of $ab, so replacing $a inside $ab would wrongly yield X followed by b.
        String id = create("QRT prefix", "SELECT '$a' AS A, '$ab' AS AB FROM (VALUES(0))",
                ",\"userParameters\":[{\"name\":\"$a\",\"label\":\"A\",\"type\":0},{\"name\":\"$ab\",\"label\":\"AB\",\"type\":0}]");
        Response rows = get("/rest/lorrirel/1.0/space:DS/QUERY-" + id + "/data?user-parameter-a=X&user-parameter-ab=Y", "user");
        // The expected tail pairs X with X and Y with Y, so $ab received Y rather than X followed
        // by b.
        assertTrue(rows.body, rows.body.contains("[\"X\",\"X\"],[\"Y\",\"Y\"]]"));
    }
}
