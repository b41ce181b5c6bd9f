package com.lorrirel;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import com.lorrirel.base.api.LorriRelModuleInterface2;
import com.lorrirel.core.model.Context;
import com.lorrirel.dialect.api.CapabilityEntities;
import com.lorrirel.host.Host;
import com.lorrirel.spi.models.Tuple;

/**
 * One host per test JVM, started as the launcher starts it (free port, temporary home), and plain
 * HTTP calls made as a browser or a REST client makes them.
 */
public abstract class HostTestSupport {
    protected static Host host;
    private static final CloseableHttpClient http = HttpClients.custom()
            .setDefaultRequestConfig(RequestConfig.custom().setRedirectsEnabled(false).build()).build();

    protected static synchronized Host host() throws Exception {
        if (host == null) {
            File home = Files.createTempDirectory("confluence-home").toFile();
            Properties props = new Properties();
            props.setProperty("port", "0");
            props.setProperty("confluence.home", home.getAbsolutePath());
            host = Host.start(props);
        }
        return host;
    }

    private static final String PREMIUM = "com.lorrirel.lorrirel-plugin:base-plugin-interface";

    /** Registers the premium plug-in's module, from test code only, with a SPREADSHEETS licence. */
    protected static void addPremiumModule() throws Exception {
        host().getPluginAccessor().addModule(PREMIUM, new LorriRelModuleInterface2() {
            public List<Tuple.Truple<String, String, CapabilityEntities.EntityType>> getSpreadsheetNames(Context context) { return null; }
            public long getLicenseType() { return 1; }
            public String getSEN() { return null; }
        });
    }

    protected static void removePremiumModule() throws Exception {
        host().getPluginAccessor().removeModule(PREMIUM);
    }

    public static class Response {
        public final int status;
        public final String body;
        public final String location;

        Response(int status, String body, String location) {
            this.status = status;
            this.body = body;
            this.location = location;
        }

        @Override
        public String toString() {
            return status + " " + body;
        }
    }

    /** method, path under the base URL, user (null for anonymous), body (JSON, or a form when it has no brace). */
    protected static Response call(String method, String path, String user, String body) throws Exception {
        RequestBuilder request = RequestBuilder.create(method).setUri(host().getBaseUrl() + path);
        if (user != null) {
            String basic = Base64.getEncoder().encodeToString((user + ":x").getBytes(StandardCharsets.UTF_8));
            request.addHeader("Authorization", "Basic " + basic);
        }
        request.addHeader("Accept", "application/json, text/html");
        if (body != null) {
            boolean json = body.startsWith("{") || body.startsWith("[");
            request.setEntity(new StringEntity(body, json ? ContentType.APPLICATION_JSON
                    : ContentType.create("application/x-www-form-urlencoded", StandardCharsets.UTF_8)));
        }
        HttpResponse response = http.execute(request.build());
        String text = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        String location = response.getFirstHeader("Location") == null ? null : response.getFirstHeader("Location").getValue();
        return new Response(response.getStatusLine().getStatusCode(), text, location);
    }

    /** As call, with the body always sent as JSON (a bare string too) and extra headers given as name, value pairs. */
    protected static Response callJson(String method, String path, String user, String body, String... headers) throws Exception {
        RequestBuilder request = RequestBuilder.create(method).setUri(host().getBaseUrl() + path)
                .setEntity(new StringEntity(body, ContentType.APPLICATION_JSON)).addHeader("Accept", "application/json");
        if (user != null) {
            request.addHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":x").getBytes(StandardCharsets.UTF_8)));
        }
        for (int i = 0; i < headers.length; i += 2) {
            request.addHeader(headers[i], headers[i + 1]);
        }
        HttpResponse response = http.execute(request.build());
        return new Response(response.getStatusLine().getStatusCode(), EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8), null);
    }

    /** The XSRF token a form of the given page carries. */
    protected static String token(String page, String user) throws Exception {
        Matcher m = Pattern.compile("name=\"atl_token\" value=\"([^\"]+)\"").matcher(get(page, user).body);
        if (!m.find()) throw new AssertionError("No atl_token on " + page);
        return m.group(1);
    }

    /** The administrator accepts the privacy policy, sets the global datasource (the host's JNDI one) and opens the setup once more, as the wizard goes. */
    protected static void completeSetup() throws Exception {
        String setup = "/admin/plugins/com.lorrirel.lorrirel-base-plugin/setup";
        String token = token(setup + ".action?activeTab=setup-privacy", "admin");
        post(setup + "-save-privacy.action", "admin", "atl_token=" + token);
        post(setup + "-save-database.action", "admin", "atl_token=" + token + "&dataSourceType=jndi"
                + "&dataSourceJndi=java:comp/env/jdbc/lorrirel&dataSourceDialect=com.lorrirel.jdbc.dialect.HsqlDDLDialect");
        get(setup + ".action", "admin");
    }

    /** The space administrator saves the audit trail policy of a space ("disabled", KEEP_ALL, COUNT_BASED, TIME_BASED). */
    protected static void setAuditTrailPolicy(String spaceKey, String policy, Integer duration) throws Exception {
        String admin = "/lorrirel-base-plugin/space-admin";
        Response saved = post(admin + "-save-audittrail.action", "admin", "atl_token=" + token(admin + ".action?key=" + spaceKey + "&tab=audittrail", "admin")
                + "&key=" + spaceKey + "&purgePolicy=" + policy + "&purgePolicyDuration=" + (duration == null ? "" : duration));
        if (!saved.body.contains("Audit trail policy saved.")) throw new AssertionError(saved);
    }

    protected static Response get(String path, String user) throws Exception {
        return call("GET", path, user, null);
    }

    protected static Response post(String path, String user, String body) throws Exception {
        return call("POST", path, user, body);
    }
}
