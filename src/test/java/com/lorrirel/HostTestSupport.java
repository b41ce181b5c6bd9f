package com.lorrirel;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Properties;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import com.lorrirel.host.Host;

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

    protected static Response get(String path, String user) throws Exception {
        return call("GET", path, user, null);
    }

    protected static Response post(String path, String user, String body) throws Exception {
        return call("POST", path, user, body);
    }
}
