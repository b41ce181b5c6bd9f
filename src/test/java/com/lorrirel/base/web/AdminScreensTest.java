/*
 * Checks the administrator's plugin pages over HTTP after the shared setup: the setup tabs and
 * their checklist, saving the privacy choice and a hand-set global datasource, the global
 * settings, and the about and licence pages. Form posts carry an atl_token that the token helper
 * reads from a page first. Tests that change settings put them back in a finally block, so later
 * tests see the values the setup left. Refusals are checked as 403 for a plain user, for no user,
 * and for a missing or wrong token.
 */
package com.lorrirel.base.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.lorrirel.HostTestSupport;

/** The administrator's screens (issue 7): the setup wizard, the global settings, about and licences. */
public class AdminScreensTest extends HostTestSupport {
    /**
     * Prefix of the plugin's admin pages; page names are appended to it directly.
     */
    private static final String ADMIN = "/admin/plugins/com.lorrirel.lorrirel-base-plugin/";

    @BeforeClass
    public static void setUp() throws Exception {
        // The first test expects the checklist to read complete after this call.
        completeSetup();
    }

    @Test
    public void theSetupTabsShowTheCompletedSetup() throws Exception {
        // The default tab is a checklist reporting privacy and database as complete and the
        // licence as READ_ONLY.
        String checklist = get(ADMIN + "setup.action", "admin").body;
        assertTrue(checklist, checklist.contains("id=\"privacy-complete\">true") && checklist.contains("id=\"database-complete\">true")
                && checklist.contains("id=\"license-type\">READ_ONLY") && checklist.contains("The setup is complete."));
        assertTrue(get(ADMIN + "setup.action?activeTab=setup-privacy", "admin").body.contains("The privacy policy has been accepted."));
        assertTrue(get(ADMIN + "setup.action?activeTab=setup-permissions", "admin").body.contains("name=\"maxRecords\" value=\"1000\""));
        assertTrue(get(ADMIN + "setup.action?activeTab=setup-training", "admin").body.contains("Version 1.0.0."));
        assertTrue(get(ADMIN + "setup.action?activeTab=setup-db", "admin").body.contains("id=\"has-global-datasource\">true"));
        String manually = get(ADMIN + "setup.action?activeTab=setup-db-manually", "admin").body;
        assertTrue(manually, manually.contains("java:comp/env/jdbc/lorrirel (JDBCDataSource)"));
        assertTrue(get(ADMIN + "setup.action?activeTab=setup-heroku", "admin").body.contains("id=\"has-account\">false"));
        // activeTab=next redirects to the default tab, which is read from the location header.
        assertTrue(get(ADMIN + "setup.action?activeTab=next", "admin").location.endsWith("setup.action?activeTab=default"));
    }

    @Test
    public void acceptingThePrivacyPolicyRecordsTheUsageChoice() throws Exception {
        // The token is read once and reused for both posts, the one in try and the one in finally.
        String token = token(ADMIN + "setup.action?activeTab=setup-privacy", "admin");
        try {
            // Posting usageJobDisabled=true redirects to the default tab, which then reports usage
            // statistics as disabled.
            Response accepted = post(ADMIN + "setup-save-privacy.action", "admin", "atl_token=" + token + "&usageJobDisabled=true");
            assertTrue(accepted.location, accepted.location.endsWith("setup.action?activeTab=default"));
            assertTrue(get(ADMIN + "setup.action", "admin").body.contains("Usage statistics disabled</th><td>true"));
        } finally {
            // Posting without usageJobDisabled restores the default, which the check below reads
            // as false; an unchecked box is simply absent from a form post.
            post(ADMIN + "setup-save-privacy.action", "admin", "atl_token=" + token);
        }
        assertTrue(get(ADMIN + "setup.action", "admin").body.contains("Usage statistics disabled</th><td>false"));
    }

    @Test
    public void setsTheGlobalDatasourceByHand() throws Exception {
        try {
            // A custom JDBC datasource on an in-memory HSQLDB database; the empty password
            // parameter is sent as part of the form.
            Response saved = post(ADMIN + "setup-save-database.action", "admin", "atl_token=" + token(ADMIN + "setup.action?activeTab=setup-db-manually", "admin")
                    + "&dataSourceType=custom&dataSourceDialect=com.lorrirel.jdbc.dialect.HsqlDDLDialect&dataSourceDriver=org.hsqldb.jdbcDriver"
                    + "&dataSourceUrl=jdbc:hsqldb:mem:adminscreens&dataSourceUsername=SA&dataSourcePassword=");
            assertEquals(302, saved.status);
            assertTrue(saved.location, saved.location.endsWith("setup.action?activeTab=default"));
            // Right after the save, the table index of DS shows the status NO_CNX.
            assertTrue(get("/lorrirel-base-plugin/table-index.action?key=DS", "admin").body.contains("Status: <span id=\"status\">NO_CNX</span>"));
            assertEquals(201, post("/rest/lorrirel/1.0/query/space:DS", "admin", "{\"label\":\"ADMS own\",\"sql\":\"SELECT 1 FROM (VALUES(0))\"}").status);
            String tables = get("/lorrirel-base-plugin/table-index.action?key=DS", "admin").body;
            // Once a query has been saved in DS, its table index shows the schema SPACE_DS on the
            // hand-set URL.
            assertTrue(tables, tables.contains("id=\"db-schema\">SPACE_DS</span>") && tables.contains("id=\"jdbc-url\">jdbc:hsqldb:mem:adminscreens</span>"));
            // The query saved in DS is not listed in the personal space ~user.
            assertFalse(get("/rest/lorrirel/1.0/query/space:~user", "admin").body.contains("ADMS own"));
        } finally {
            // Re-running the setup helper restores the global datasource that the other tests
            // expect.
            completeSetup();
        }
    }

    @Test
    public void theSetupRefusesPlainUsersAndMissingOrWrongTokens() throws Exception {
        assertEquals(403, get(ADMIN + "setup.action", "user").status);
        assertEquals(403, get(ADMIN + "setup.action", null).status);
        // A post without any atl_token is refused just like one with a wrong token.
        assertEquals(403, post(ADMIN + "setup-save-privacy.action", "admin", "usageJobDisabled=true").status);
        assertEquals(403, post(ADMIN + "setup-save-privacy.action", "admin", "atl_token=wrong").status);
        // A token from a page the plain user is allowed to open still does not let that user save
        // the global database.
        assertEquals(403, post(ADMIN + "setup-save-database.action", "user", "atl_token=" + token("/lorrirel-base-plugin/space-admin.action?key=%7Euser", "user")).status);
    }

    @Test
    public void savesTheGlobalSettingsAndHidesTheSidebarLink() throws Exception {
        String token = token(ADMIN + "global-admin.action", "admin");
        try {
            // Empty values uncheck both boxes and 250 sets the record limit; the page returned by
            // the save shows the limit and an unchecked sidebar box.
            String saved = post(ADMIN + "global-admin-save.action", "admin", "atl_token=" + token + "&spaceAdminUpdatePermission=&sidebarLinkEnabled=&maxRecords=250").body;
            assertTrue(saved, saved.contains("name=\"maxRecords\" value=\"250\"") && saved.contains("name=\"sidebarLinkEnabled\" value=\"on\">"));
            assertTrue(get(ADMIN + "global-admin.action", "admin").body.contains("name=\"spaceAdminUpdatePermission\" value=\"on\">"));
            // With the sidebar link turned off, the space page no longer contains the link's
            // element.
            assertTrue(!get("/display/DS", "admin").body.contains("id=\"lorrirel-sidebar-link\""));
            String spaceAdmin = get("/lorrirel-base-plugin/space-admin.action?key=%7Euser", "user").body;
            // With spaceAdminUpdatePermission off, the space admin page of ~user says only
            // instance administrators may change datasources.
            assertTrue(spaceAdmin, spaceAdmin.contains("User must be administrator of the instance to modify datasources"));
            assertEquals(403, get(ADMIN + "global-admin.action", "user").status);
        } finally {
            // Restores with an empty maxRecords; the check after finally expects the limit to read
            // 1000 again, so an empty value falls back to that.
            post(ADMIN + "global-admin-save.action", "admin", "atl_token=" + token + "&spaceAdminUpdatePermission=on&sidebarLinkEnabled=on&maxRecords=");
        }
        assertTrue(get("/display/DS", "admin").body.contains("id=\"lorrirel-sidebar-link\""));
        assertTrue(get(ADMIN + "global-admin.action", "admin").body.contains("name=\"maxRecords\" value=\"1000\""));
    }

    @Test
    public void showsAboutAndLicences() throws Exception {
        String about = get(ADMIN + "about.action", "user").body;
        // The about page is open to a plain user and links to that user's personal space through
        // index.action, with the tilde of ~user URL-encoded.
        assertTrue(about, about.contains("id=\"version\">1.0.0 (build 1)") && about.contains("id=\"license-type\">READ_ONLY")
                && about.contains("id=\"global\">true") && about.contains("Your personal space: <a href=\"/lorrirel-base-plugin/index.action?key=%7Euser\">Ulysses User</a>"));
        assertTrue(get(ADMIN + "licenses.action", "admin").body.contains("Your licence: <span id=\"license-type\">READ_ONLY</span>"));
        // Without a user, even the about page is refused.
        assertEquals(403, get(ADMIN + "about.action", null).status);
    }
}
