/*
 * Drives the provisioning REST endpoints through the host's HTTP helpers, checking status codes
 * and plain-text answers for opening an account, creating and syncing a database, messages,
 * ownership transfer, disconnection and reset. Provisioning writes the global datasource of the
 * default context, so the class reads that datasource before any test runs and writes it back
 * after all of them, following a final reset. Most tests go through open, createdb and syncdb in
 * that order, which the provision helper bundles. Sent mails are counted from files in the mail
 * folder of the host home.
 */
package com.lorrirel.base.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.atlassian.confluence.setup.BootstrapManager;
import com.lorrirel.HostTestSupport;
import com.lorrirel.core.api.ConfigurationPersister;
import com.lorrirel.core.api.model.ConnectionDetails;
import com.lorrirel.core.model.Context;

/**
 * The provisioning REST jobs (ProvisioningAPIResource) against the stand-in provisioning server, which the
 * host starts with -Dlorrirel.dev-mode=true (set for the tests in pom.xml). Each test starts from a reset.
 */
public class ProvisioningRestTest extends HostTestSupport {
    /**
     * Base path of the provisioning resource; each endpoint below is appended to it.
     */
    private static final String P = "/rest/lorrirel/1.0/provisioning";
    /**
     * JSON body naming the account email; open, syncdb and disconnect-db are sent it, and
     * mailsContaining matches mail files addressed to the same email.
     */
    private static final String EMAIL = "{\"email\":\"dba@example.com\"}";
    /**
     * Connection of the default context as found before the first test; null when none was stored,
     * which restoreGlobalDatasource turns into an inherit connection.
     */
    private static ConnectionDetails globalBefore;

    @BeforeClass
    public static void rememberGlobalDatasource() throws Exception {
        // Read directly from the persister in the host container, not over HTTP, so it holds the
        // stored value before any provisioning test changes it.
        globalBefore = persister().getConnection(Context.DEFAULT_CONTEXT);
    }

    /** A provisioned database becomes the global datasource (a dialect not in this tree): put back the one before. */
    @AfterClass
    public static void restoreGlobalDatasource() throws Exception {
        // The provisioning state is reset once more before the earlier datasource is written back.
        post(P + "/reset", "admin", null);
        // A null globalBefore means no connection was stored, so an inherit connection for the
        // default context is written instead.
        persister().updateConnectionDetails(globalBefore != null ? globalBefore : ConnectionDetails.createInherit(Context.DEFAULT_CONTEXT, null));
    }

    @Before
    public void reset() throws Exception {
        // Asserted, so a failing reset stops the test before it runs on leftover account state.
        assertEquals(200, post(P + "/reset", "admin", null).status);
    }

    private static ConfigurationPersister persister() throws Exception {
        // Fetched from the running host's container, giving direct access to the stored connection
        // details.
        return host().getContainer().get(ConfigurationPersister.class);
    }

    /** Opens the account, requests the database and synchronises until it is provisioned; returns the sync answer. */
    private static String provision() throws Exception {
        assertEquals("Success", post(P + "/open", "admin", EMAIL).body);
        assertEquals("Creating the db...", post(P + "/createdb", "admin", null).body);
        // Only the sync answer is returned; listsTheMessagesAndMailsThemOnce extracts the dbname
        // from it.
        return post(P + "/syncdb", "admin", EMAIL).body;
    }

    @Test
    public void opensAnAccount() throws Exception {
        // Before opening, the status page reports neither a token nor an account; after open both
        // read Yes.
        assertTrue(get(P, "admin").body.contains("Token:No\nAccount:No"));
        Response open = post(P + "/open", "admin", EMAIL);
        assertEquals(200, open.status);
        assertEquals("Success", open.body);
        assertTrue(get(P, "admin").body.contains("Token:Yes\nAccount:Yes"));
        // A second open with the same email is answered Not modified rather than with an error.
        assertEquals("Not modified", post(P + "/open", "admin", EMAIL).body);
    }

    @Test
    public void createsTheDatabaseAndStoresItAsTheGlobalDatasource() throws Exception {
        assertEquals("Success", post(P + "/open", "admin", EMAIL).body);
        // Syncing before createdb reports NOT_YET, so open alone does not provision a database.
        assertTrue(post(P + "/syncdb", "admin", EMAIL).body.contains("\"status\":\"NOT_YET\""));
        assertEquals("Creating the db...", post(P + "/createdb", "admin", null).body);
        // The setup-heroku admin tab reports both the account and the live database as soon as
        // createdb is accepted, before any further sync.
        String tab = get("/admin/plugins/com.lorrirel.lorrirel-base-plugin/setup.action?activeTab=setup-heroku", "admin").body;
        assertTrue(tab, tab.contains("<td id=\"has-account\">true</td>") && tab.contains("<td id=\"has-live-db\">true</td>"));

        String synced = post(P + "/syncdb", "admin", EMAIL).body;
        // Captures port, dbname, username and password from the sync JSON; the pattern only
        // matches when these four fields are adjacent and in this order.
        Matcher creds = Pattern.compile("\"port\":\"(\\d+)\",\"dbname\":\"([^\"]+)\",\"username\":\"([^\"]+)\",\"password\":\"([^\"]+)\"").matcher(synced);
        assertTrue(synced, synced.contains("\"status\":\"PROVISIONED\"") && creds.find());
        ConnectionDetails global = persister().getConnection(Context.DEFAULT_CONTEXT);
        assertEquals("jdbc:postgresql://127.0.0.1:" + creds.group(1) + "/" + creds.group(2) + "?", global.getUrl());
        assertEquals(creds.group(3), global.getUsername());
        assertEquals(creds.group(4), global.getPassword());
    }

    @Test
    public void listsTheMessagesAndMailsThemOnce() throws Exception {
        // The dbname is pulled from the sync answer because the welcome message embeds it.
        Matcher db = Pattern.compile("\"dbname\":\"([^\"]+)\"").matcher(provision());
        assertTrue(db.find());
        String welcome = "Your database " + db.group(1) + " is ready.";
        Response messages = get(P + "/messages", "admin");
        assertEquals(200, messages.status);
        assertTrue(messages.body, messages.body.contains(welcome));
        get(P + "/messages", "admin");
        assertEquals(1, mailsContaining(welcome));
    }

    private static int mailsContaining(String text) throws Exception {
        int count = 0;
        // Counts the files in the mail folder under the host home directory.
        File[] mails = new File(host().getContainer().get(BootstrapManager.class).getConfluenceHome(), "mail").listFiles();
        for (File mail : mails) {
            String content = new String(Files.readAllBytes(mail.toPath()), StandardCharsets.UTF_8);
            // A mail counts only if it starts with the To header of the account email and contains
            // the given text, so mails to other addresses are ignored.
            if (content.startsWith("To: dba@example.com") && content.contains(text)) count++;
        }
        return count;
    }

    @Test
    public void requestsTheOwnership() throws Exception {
        provision();
        // The new owner's email has a domain in Japanese characters, which exercises non-ASCII
        // text both in the request and in the later sync message.
        assertEquals("Transfer requested", post(P + "/request-ownership", "admin", "{\"email\":\"owner@\u4f8b\u3048.jp\"}").body);
        String synced = post(P + "/syncdb", "admin", EMAIL).body;
        // After the request, the next sync reports TRANSFERRED with a message that echoes the new
        // owner's email unchanged.
        assertTrue(synced, synced.contains("\"status\":\"TRANSFERRED\",\"message\":\"Transferred to owner@\u4f8b\u3048.jp\""));
    }

    @Test
    public void disconnectsTheDatabase() throws Exception {
        provision();
        // An empty JSON object without an email is answered 503, not 400, and the next call can
        // still disconnect the database.
        assertEquals(503, post(P + "/disconnect-db", "admin", "{}").status);
        Response disconnected = post(P + "/disconnect-db", "admin", EMAIL);
        assertEquals(200, disconnected.status);
        assertEquals("Database disconnected.", disconnected.body);
        // Disconnection stores a DISABLED connection for the default context, read back here from
        // the persister.
        assertEquals(ConnectionDetails.Type.DISABLED, persister().getConnection(Context.DEFAULT_CONTEXT).getType());
        // A second disconnect of the same database is answered 400.
        assertEquals(400, post(P + "/disconnect-db", "admin", EMAIL).status);
    }

    @Test
    public void resetForgetsTheAccount() throws Exception {
        post(P + "/open", "admin", EMAIL);
        Response reset = post(P + "/reset", "admin", null);
        // The reset answer is plain text starting with OK and carrying SEN and Server Key lines.
        assertTrue(reset.body, reset.body.startsWith("OK\nSEN=") && reset.body.contains("\nServer Key="));
        assertTrue(get(P, "admin").body.contains("Account:No"));
    }

    @Test
    public void refusesAPlainUserABodylessOpenAndCallsWithoutAccount() throws Exception {
        // A non-admin user is refused with 403 on reads and writes alike.
        assertEquals(403, get(P, "user").status);
        assertEquals(403, post(P + "/open", "user", EMAIL).status);
        assertEquals(403, post(P + "/reset", "user", null).status);
        // callJson with an empty body sends no email at all; the resource answers 400 with a
        // message naming the missing email.
        Response bodyless = callJson("POST", P + "/open", "admin", "");
        assertEquals(400, bodyless.status);
        assertEquals("The email is required", bodyless.body);
        // Without an open account, createdb and request-ownership are answered 400; the reset in
        // the @Before method leaves no account.
        assertEquals(400, post(P + "/createdb", "admin", null).status);
        assertEquals(400, post(P + "/request-ownership", "admin", EMAIL).status);
    }
}
