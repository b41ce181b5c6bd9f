/*
 * Exercises the space pages of DS, namely the index, query editor, joint-table editor, table
 * index, monitor, browser, blueprint, spreadsheet editor and audit trail, against an in-memory
 * HSQLDB database that the class fills itself. The setup creates CUSTOMER, ORDERS and NOTE there
 * and then points DS at that database through the space admin form; after all tests DS goes back
 * to inheriting. Tests that switch DS to another datasource type restore the custom one in a
 * finally block, because most tests read those tables. Two tests add the premium module and remove
 * it afterwards, while another checks that the same pages are refused without it.
 */
package com.lorrirel.base.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lorrirel.HostTestSupport;

/** The space screens (issue 9) on the space DS, pointed at its own in-memory HSQLDB with two tables. */
public class SpaceScreensTest extends HostTestSupport {
    /**
     * Prefix of the plugin's space pages.
     */
    private static final String SPACE = "/lorrirel-base-plugin/";
    /**
     * Both the class setup and the DS datasource use this URL.
     */
    private static final String URL = "jdbc:hsqldb:mem:spacescreens";

    @BeforeClass
    public static void ownDatasource() throws Exception {
        completeSetup();
        // Connects as SA with an empty password; the statement and connection close at the end of
        // the block.
        try (Connection cnx = DriverManager.getConnection(URL, "SA", ""); Statement st = cnx.createStatement()) {
            st.execute("CREATE TABLE CUSTOMER (ID INTEGER PRIMARY KEY, NAME VARCHAR(40))");
            st.execute("CREATE TABLE ORDERS (ID INTEGER PRIMARY KEY, CUSTOMER_ID INTEGER, AMOUNT INTEGER)");
            // Two customers, the first with two orders and the second with one, so the table index
            // later counts 2 and 3 rows.
            st.execute("INSERT INTO CUSTOMER VALUES (1, 'Ann'), (2, 'Bob')");
            st.execute("INSERT INTO ORDERS VALUES (10, 1, 5), (11, 1, 7), (12, 2, 9)");
            // NOTE lists a text column before its ID key and is joined to CUSTOMER in the
            // joint-table test that leaves the right table's keys unset.
            st.execute("CREATE TABLE NOTE (TEXT VARCHAR(40), ID INTEGER PRIMARY KEY, CUSTOMER_ID INTEGER)");
        }
        // custom points DS at the tables created above instead of the global datasource.
        setDatasource("custom");
    }

    @AfterClass
    public static void inherit() throws Exception {
        // Puts DS back to inheriting, so it no longer points at this class's database.
        setDatasource("inherit");
    }

    /** Saves the space admin form of DS with the given type (custom: this class's database) and returns the page. */
    private static String setDatasource(String type) throws Exception {
        // Each save reads a fresh token from the space admin page first; the HSQLDB connection
        // fields are sent whatever the type, so switching back to custom restores the same
        // connection.
        return post(SPACE + "space-admin-save.action", "admin", "atl_token=" + token(SPACE + "space-admin.action?key=DS", "admin")
                + "&key=DS&dataSourceType=" + type + "&dataSourceMode=READ_WRITE&dataSourceDialect=com.lorrirel.jdbc.dialect.HsqlDDLDialect"
                + "&dataSourceDriver=org.hsqldb.jdbcDriver&dataSourceUrl=" + URL + "&dataSourceUsername=SA").body;
    }

    private static String find(String regex, String body) {
        // Returns the first capture group of the first match; when nothing matches, the assertion
        // fails with the whole body as its message.
        Matcher m = Pattern.compile(regex).matcher(body);
        assertTrue(body, m.find());
        return m.group(1);
    }

    @Test
    public void theSpaceAdminSetsAnOwnADisabledAndAnInheritedDatasource() throws Exception {
        try {
            // Disabled and inherit each answer with the saved form showing the new type, and
            // inherit shows the JNDI name of the global datasource.
            String disabled = setDatasource("disabled");
            assertTrue(disabled, disabled.contains("Datasource successfully disabled.") && disabled.contains("id=\"datasource-type\">disabled"));
            String inherited = setDatasource("inherit");
            assertTrue(inherited, inherited.contains("id=\"datasource-type\">inherit") && inherited.contains("name=\"dataSourceJndi\" value=\"java:comp/env/jdbc/lorrirel\""));
        } finally {
            // Runs even if an assertion fails, so DS keeps its own database for the other tests.
            String own = setDatasource("custom");
            assertTrue(own, own.contains("Datasource successfully set to a direct connection.") && own.contains("value=\"" + URL + "\""));
        }
        // A count-based policy keeping 500 records, which the audit trail tab then shows as policy
        // and duration.
        setAuditTrailPolicy("DS", "COUNT_BASED", 500);
        String policy = get(SPACE + "space-admin.action?key=DS&tab=audittrail", "admin").body;
        assertTrue(policy, policy.contains("id=\"purge-policy\">COUNT_BASED</span> (<span id=\"purge-policy-duration\">500</span>)"));
        // A duration that is not a number is rejected with an error, and the stored 500 is kept.
        String wrong = post(SPACE + "space-admin-save-audittrail.action", "admin", "atl_token=" + token(SPACE + "space-admin.action?key=DS", "admin")
                + "&key=DS&purgePolicy=COUNT_BASED&purgePolicyDuration=abc").body;
        assertTrue(wrong, wrong.contains("Unknown audit trail policy or duration") && wrong.contains("id=\"purge-policy-duration\">500</span>"));
        // A plain user can open the space admin page but is told that space administrator rights
        // are needed.
        assertTrue(get(SPACE + "space-admin.action?key=DS", "user").body.contains("User must be administrator of the space."));
        // Without an atl_token, the save is refused with 403.
        assertEquals(403, post(SPACE + "space-admin-save.action", "admin", "key=DS&dataSourceType=disabled&dataSourceMode=READ_WRITE").status);
    }

    @Test
    public void theSpacePageShowsTheLinksTheDatasourceAllows() throws Exception {
        try {
            String own = get("/display/DS", "admin").body;
            // With its own datasource, DS shows the sidebar link and the monitor and audit-trail
            // menu items, but no link to the global datasource.
            assertTrue(own, own.contains("id=\"lorrirel-sidebar-link\"") && own.contains("id=\"monitor-menu-item\"")
                    && own.contains("id=\"space-admin-menu-item-audit-trail\"") && !own.contains("id=\"global-datasource-menu-item\""));
            setDatasource("inherit");
            String inherited = get("/display/DS", "admin").body;
            // Inheriting swaps these: the global datasource item appears, while monitoring and the
            // audit trail disappear.
            assertTrue(inherited, inherited.contains("id=\"lorrirel-sidebar-link\"") && inherited.contains("id=\"global-datasource-menu-item\"")
                    && !inherited.contains("id=\"monitor-menu-item\"") && !inherited.contains("id=\"space-admin-menu-item-audit-trail\""));
            setDatasource("disabled");
            String disabled = get("/display/DS", "admin").body;
            // Disabled leaves the space admin item but drops the sidebar link and the table index
            // item.
            assertTrue(disabled, disabled.contains("id=\"space-admin-menu-item\"") && !disabled.contains("id=\"lorrirel-sidebar-link\"")
                    && !disabled.contains("id=\"table-index-menu-item\"") && !disabled.contains("id=\"global-datasource-menu-item\""));
        } finally {
            setDatasource("custom");
        }
    }

    @Test
    public void theIndexOfAReadWriteSpaceListsItsQueriesAndCreateLinks() throws Exception {
        // The query is created over REST, and its id is pulled from the JSON answer.
        String id = find("\"id\":(\\d+)", post("/rest/lorrirel/1.0/query/space:DS", "admin", "{\"label\":\"SSCR listed\",\"sql\":\"SELECT * FROM ORDERS\"}").body);
        String index = get(SPACE + "index.action?key=DS", "user").body;
        // The & in these links is written as &amp; in the HTML, so the expected hrefs spell it
        // that way.
        assertTrue(index, index.contains("<a href=\"query-editor.action?key=DS&amp;queryId=" + id + "\">SSCR listed</a>")
                && index.contains("query-editor.action?key=DS&amp;create=true") && index.contains("joint-table-editor.action?key=DS&amp;create=true"));
        assertFalse(index, index.contains("action-error"));
        // With no user at all, the index gives 403.
        assertEquals(403, get(SPACE + "index.action?key=DS", null).status);
    }

    @Test
    public void theQueryEditorOpensANewAndASavedQuery() throws Exception {
        // from=ORDERS prefills SQL selecting everything from ORDERS and a default label built from
        // the creator's name; the admin gets level Q_SAVE.
        String fresh = get(SPACE + "query-editor.action?key=DS&create=true&from=ORDERS", "admin").body;
        assertTrue(fresh, fresh.contains("id=\"perm-level\">Q_SAVE") && fresh.contains("value=\"Untitled query by Ada Admin\"") && fresh.contains(">SELECT *\nFROM ORDERS"));
        String id = find("\"id\":(\\d+)", post("/rest/lorrirel/1.0/query/space:DS", "admin", "{\"label\":\"SSCR saved\",\"sql\":\"SELECT NAME FROM CUSTOMER\"}").body);
        // A plain user opening a saved query gets level Q_EDIT, not Q_SAVE.
        String saved = get(SPACE + "query-editor.action?key=DS&queryId=" + id, "user").body;
        assertTrue(saved, saved.contains("id=\"perm-level\">Q_EDIT") && saved.contains("value=\"SSCR saved\"") && saved.contains(">SELECT NAME FROM CUSTOMER</textarea>"));
        // A missing queryId and an unknown one are not HTTP errors; each renders a message in the
        // page.
        assertTrue(get(SPACE + "query-editor.action?key=DS", "admin").body.contains("The query id is missing."));
        assertTrue(get(SPACE + "query-editor.action?key=DS&queryId=99999", "admin").body.contains("The query was not found."));
    }

    @Test
    public void theJointTableEditorCreatesConfiguresAndShowsAJointTable() throws Exception {
        String form = get(SPACE + "joint-table-editor.action?key=DS&create=true", "admin").body;
        // The create form offers the datasource's tables as options.
        assertTrue(form, form.contains("<option value=\"CUSTOMER\">CUSTOMER</option>") && form.contains("<option value=\"ORDERS\">ORDERS</option>"));
        // Creation redirects to the config tab with init=true, and the new query id is read from
        // that redirect.
        Response created = post(SPACE + "joint-table-create.action", "admin", "key=DS&create=true&label=SSCR+joint&leftTableKey=CUSTOMER&rightTableKey=ORDERS");
        assertTrue(created.location, created.location.contains("joint-table-editor.action?key=DS&queryId=") && created.location.endsWith("&tab=config&init=true"));
        String id = find("queryId=(\\d+)", created.location);
        // The location may carry more before the plugin prefix, so only the part from the prefix
        // on is requested.
        String config = get(created.location.substring(created.location.indexOf(SPACE)), "admin").body;
        // In the initial config CUSTOMER_NAME is checked, ORDERS_CUSTOMER_ID is not, and
        // CUSTOMER_ID is preselected.
        assertTrue(config, config.contains("name=\"CUSTOMER_NAME-present\" value=\"on\" checked") && config.contains("name=\"ORDERS_CUSTOMER_ID-present\" value=\"on\">")
                && config.contains("<option value=\"CUSTOMER_ID\" selected>"));
        // Kept columns are sent as TABLE_COLUMN-present and keys as TABLE-pk and TABLE-fk; here
        // ORDERS-fk names its CUSTOMER_ID column.
        Response updated = post(SPACE + "joint-table-update.action", "admin", "key=DS&queryId=" + id + "&label=SSCR+joint&CUSTOMER_ID-present=on&CUSTOMER-pk=CUSTOMER_ID"
                + "&CUSTOMER_NAME-present=on&ORDERS_ID-present=on&ORDERS-pk=ORDERS_ID&ORDERS_AMOUNT-present=on&ORDERS-fk=CUSTOMER_ID");
        assertTrue(updated.location, updated.location.endsWith("joint-table-editor.action?key=DS&queryId=" + id + "&tab=data"));
        // Quotes in the generated SQL are HTML-escaped, so they are turned back before matching.
        String data = get(SPACE + "joint-table-editor.action?key=DS&queryId=" + id + "&tab=data", "admin").body.replace("&quot;", "\"");
        // Each column is selected as TABLE.COLUMN with the alias TABLE_COLUMN, and ORDERS is
        // left-joined on CUSTOMER.ID equal to ORDERS.CUSTOMER_ID.
        assertTrue(data, data.contains("\"CUSTOMER\".\"NAME\" \"CUSTOMER_NAME\"") && data.contains("LEFT JOIN \"ORDERS\"\n\tON \"CUSTOMER\".\"ID\" = \"ORDERS\".\"CUSTOMER_ID\""));
        // An unknown tab renders an error page instead of an error status.
        assertTrue(get(SPACE + "joint-table-editor.action?key=DS&queryId=" + id + "&tab=nosuch", "admin").body.contains("Something went wrong"));
    }

    @Test
    public void aJointTableSavedWithoutTheRightTablesKeysPicksItsFirstCandidateAsPkAndTheNextAsFk() throws Exception {
        // Creates a joint table of CUSTOMER and NOTE and takes its id from the redirect.
        String id = find("queryId=(\\d+)", post(SPACE + "joint-table-create.action", "admin", "key=DS&create=true&label=SSCR+notes&leftTableKey=CUSTOMER&rightTableKey=NOTE").location);
        // No NOTE-pk or NOTE-fk is sent, so the plugin chooses NOTE's keys itself; the join
        // checked below ends on NOTE.CUSTOMER_ID.
        post(SPACE + "joint-table-update.action", "admin", "key=DS&queryId=" + id + "&label=SSCR+notes&CUSTOMER_ID-present=on&CUSTOMER-pk=CUSTOMER_ID"
                + "&NOTE_TEXT-present=on&NOTE_ID-present=on&NOTE_CUSTOMER_ID-present=on");
        String data = get(SPACE + "joint-table-editor.action?key=DS&queryId=" + id + "&tab=data", "admin").body.replace("&quot;", "\"");
        assertTrue(data, data.contains("ON \"CUSTOMER\".\"ID\" = \"NOTE\".\"CUSTOMER_ID\""));
        String config = get(SPACE + "joint-table-editor.action?key=DS&queryId=" + id + "&tab=config", "admin").body;
        // NOTE_TEXT stays checked in the config after the update.
        assertTrue(config, config.contains("name=\"NOTE_TEXT-present\" value=\"on\" checked"));
    }

    @Test
    public void theTableIndexCountsTheRows() throws Exception {
        String index = get(SPACE + "table-index.action?key=DS", "user").body;
        // The table index shows the DS user and URL and row counts of 2 for CUSTOMER and 3 for
        // ORDERS, matching the rows inserted in the setup.
        assertTrue(index, index.contains("id=\"db-user\">SA") && index.contains("id=\"jdbc-url\">" + URL + "</span>")
                && index.contains("CUSTOMER</td>\n<td class=\"table-size\">2") && index.contains("ORDERS</td>\n<td class=\"table-size\">3"));
        // A second in-memory database, whose URL ends in -user, holding a one-row CUSTOMER table
        // for the personal space ~user.
        try (Connection cnx = DriverManager.getConnection(URL + "-user", "SA", ""); Statement st = cnx.createStatement()) {
            st.execute("CREATE TABLE CUSTOMER (ID INTEGER PRIMARY KEY)");
            st.execute("INSERT INTO CUSTOMER VALUES (1)");
        }
        // %7E is the URL-encoded tilde of ~user; each post completes the form with a datasource
        // type.
        String form = "atl_token=" + token(SPACE + "space-admin.action?key=%7Euser", "user") + "&key=%7Euser&dataSourceMode=READ_WRITE"
                + "&dataSourceDialect=com.lorrirel.jdbc.dialect.HsqlDDLDialect&dataSourceDriver=org.hsqldb.jdbcDriver&dataSourceUrl=" + URL + "-user&dataSourceUsername=SA";
        try {
            post(SPACE + "space-admin-save.action", "user", form + "&dataSourceType=custom");
            String other = get(SPACE + "table-index.action?key=%7Euser", "user").body;
            // The personal space counts 1 row in its own CUSTOMER, so each space's table index
            // reads its own database.
            assertTrue(other, other.contains("CUSTOMER</td>\n<td class=\"table-size\">1"));
        } finally {
            // Puts ~user back to inheriting, even if the check above failed.
            post(SPACE + "space-admin-save.action", "user", form + "&dataSourceType=inherit");
        }
    }

    @Test
    public void monitoringSaysHsqlHasNone() throws Exception {
        // On an HSQLDB datasource the monitor page says monitoring is unavailable instead of
        // failing.
        assertTrue(get(SPACE + "monitor.action?key=DS", "admin").body.contains("The monitoring capability is not available for HSQLDB"));
    }

    @Test
    public void theTableBrowserStartsOnTheTableFromTheActionAndTheServlet() throws Exception {
        String action = get(SPACE + "browser.action?key=DS&table=ORDERS", "admin").body;
        // The action opens the browser in context space:DS with a SELECT * on the table name in
        // quotes.
        assertTrue(action, action.contains("id=\"context\">space:DS") && action.contains(">SELECT * FROM &quot;ORDERS&quot;</textarea>"));
        // The servlet takes the space key, the SQL and readonly as request parameters and opens
        // the same context.
        String servlet = get("/plugins/servlet/lorrirel/browser?spaceKey=DS&sql=SELECT+NAME+FROM+CUSTOMER&readonly=false", "admin").body;
        assertTrue(servlet, servlet.contains("id=\"context\">space:DS") && servlet.contains(">SELECT NAME FROM CUSTOMER</textarea>")
                && servlet.contains("name=\"readonly\" value=\"false\""));
    }

    @Test
    public void aPageFromTheBlueprintNamesTheContextProvidersValue() throws Exception {
        // The space page links to the blueprint page, and the blueprint page's text includes the
        // value its context provider supplies.
        assertTrue(get("/display/DS", "user").body.contains("<a href=\"/display/DS/blueprint/lorrirel-blueprint\">"));
        assertTrue(get("/display/DS/blueprint/lorrirel-blueprint", "user").body.contains("<p>Hello Sherlock, this page introduces"));
    }

    @Test
    public void theSpreadsheetEditorAndAuditTrailNeedTheSpreadsheetLicence() throws Exception {
        // Both pages are opened as admin without the premium module; each says the spreadsheets
        // licence is missing and links to the plugin's entry in the plugin manager.
        for (String page : new String[] { "spreadsheet-editor.action?key=DS&spreadsheetId=SSCR_SHEET", "audittrail.action?key=DS" }) {
            String refused = get(SPACE + page, "admin").body;
            assertTrue(refused, refused.contains("the license for Spreadsheets is not installed.")
                    && refused.contains("href=\"/plugins/servlet/upm#manage/com.lorrirel.lorrirel-plugin\""));
        }
    }

    @Test
    public void theSpreadsheetEditorOpensASpreadsheetWithThePremiumModule() throws Exception {
        // The premium module is added here and removed in finally, so the other tests run without
        // it.
        addPremiumModule();
        try {
            // PUT creates the spreadsheet SSCR_SHEET with one VARCHAR column of length 20.
            assertEquals(200, call("PUT", "/rest/lorrirel/1.0/space:DS/SSCR_SHEET", "admin",
                    "{\"name\":\"SSCR_SHEET\",\"columns\":[{\"name\":\"ITEM\",\"type\":\"VARCHAR\",\"length\":20}]}").status);
            String editor = get(SPACE + "spreadsheet-editor.action?key=DS&spreadsheetId=SSCR_SHEET", "user").body.replace("&quot;", "\"");
            // The plain user gets level CONTEXT_ADMIN, and the spreadsheet's name and column
            // appear in the page data.
            assertTrue(editor, editor.contains("id=\"permission-level\">CONTEXT_ADMIN") && editor.contains("\"label\":\"SSCR_SHEET\"") && editor.contains("\"name\":\"ITEM\""));
        } finally {
            removePremiumModule();
        }
    }

    @Test
    public void theAuditTrailFiltersAndPagesKeepGroupBySession() throws Exception {
        addPremiumModule();
        try {
            // Four policy changes; the checks below find the 100-record policy at offset 1 and
            // keep-all at offset 2, so the newest change is listed first.
            setAuditTrailPolicy("DS", "disabled", null);
            setAuditTrailPolicy("DS", "KEEP_ALL", null);
            setAuditTrailPolicy("DS", "COUNT_BASED", 100);
            setAuditTrailPolicy("DS", "disabled", null);
            // groupBySession=true is shown as a filter with its own remove link.
            String page = get(SPACE + "audittrail.action?key=DS&limit=1&offset=1&groupBySession=true", "admin").body;
            assertTrue(page, page.contains("Group by session &times;") && page.contains("<td>Keep 100 records</td>"));
            String removeFilter = find("href=\"([^\"]+)\" title=\"Remove this filter\">Group by session", page);
            // The remove-filter link drops groupBySession from the query string.
            assertFalse(removeFilter, removeFilter.contains("groupBySession"));
            String prev = find("id=\"audit-trail-prev\" href=\"([^\"]+)\"", page);
            String next = find("id=\"audit-trail-next\" href=\"([^\"]+)\"", page);
            // Both paging links keep the filter, and with a limit of 1 the next link moves the
            // offset from 1 to 2.
            assertTrue(prev + " " + next, prev.contains("groupBySession=true") && next.contains("groupBySession=true") && next.contains("offset=2"));
            // The next link is followed as given, and the filter is still shown on the following
            // page.
            String nextPage = get(next, "admin").body;
            assertTrue(nextPage, nextPage.contains("Group by session &times;") && nextPage.contains("<td>Keep all history</td>"));
        } finally {
            removePremiumModule();
        }
    }
}
