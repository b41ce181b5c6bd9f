// Stand-in for the remote provisioning service (the plug-in's PROVISIONING_API_URL, which the code's own
// setting -Dlorrirel.dev-mode=true points at http://localhost:9000/lifecycle). The real service provisions
// databases on other machines and is not rebuilt here: this plain server answers the calls the plug-in makes
// (ProvisioningAPIResource, ProvisioningAPIService) from its own memory, and provisions each database as an
// in-memory HSQLDB served on 127.0.0.1 by an HSQLDB server, with its own user and password.
package com.lorrirel.provisioning;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.hsqldb.server.Server;

public class ProvisioningServer implements HttpHandler {

    private final HttpServer http;
    /** Accounts by server key; opening an account again for the same server key replaces it. */
    private final Map<String, Account> accounts = new HashMap<String, Account>();
    /** The databases provisioned and not uninstalled, transferred ones included. */
    private final List<Server> databases = new ArrayList<Server>();
    private final SecureRandom random = new SecureRandom();
    private int lastDb = 0;
    private int lastMessage = 0;

    private static class Account {
        String serverKey, token, sen, email, author, authorEmail;
        /** null (no database), REQUESTED, PROVISIONED, TRANSFERRED or UNINSTALLED. */
        String dbState;
        String dbMessage;
        Map<String, String> creds;
        Server db;
        final List<Message> messages = new ArrayList<Message>();
    }

    private static class Message {
        String id, message, date;
        transient String readByUsername, readByEmail;
    }

    private ProvisioningServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/lifecycle", this);
    }

    /** Listens on 127.0.0.1:port under /lifecycle and returns the running server. */
    public static ProvisioningServer start(int port) throws IOException {
        ProvisioningServer server = new ProvisioningServer(port);
        server.http.start();
        return server;
    }

    /** Stops the HTTP server and the databases it provisioned. */
    public void stop() {
        http.stop(0);
        for (Server db : databases) {
            db.stop();
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Map<String, String> form = readForm(exchange);
            if (path.equals("/lifecycle")) {
                if (method.equals("POST")) {
                    openAccount(exchange, form);
                } else {
                    send(exchange, 405, "text/plain", "Method not allowed");
                }
                return;
            }
            if (!path.startsWith("/lifecycle/server")) {
                send(exchange, 404, "text/plain", "Not found");
                return;
            }
            Account account = authenticate(exchange.getRequestHeaders().getFirst("Authorization"));
            if (account == null) {
                send(exchange, 401, "text/plain", "Unknown account");
                return;
            }
            String call = method + " " + path.substring("/lifecycle/server".length());
            if (call.equals("POST ")) {
                account.email = form.get("email");
                send(exchange, 200, "application/json", "{}");
            } else if (call.equals("DELETE ")) {
                disconnect(account);
                send(exchange, 200, "application/json", "{}");
            } else if (call.equals("PUT /db")) {
                if (!"PROVISIONED".equals(account.dbState)) {
                    account.dbState = "REQUESTED";
                    account.dbMessage = "Being created";
                }
                send(exchange, 200, "application/json", dbStatus(account));
            } else if (call.equals("GET /db")) {
                if ("REQUESTED".equals(account.dbState)) {
                    provision(account);
                }
                send(exchange, 200, "application/json", dbStatus(account));
            } else if (call.equals("GET /messages")) {
                List<Message> unread = new ArrayList<Message>();
                for (Message message : account.messages) {
                    if (message.readByUsername == null) {
                        unread.add(message);
                    }
                }
                send(exchange, 200, "application/json", new Gson().toJson(unread));
            } else if (method.equals("DELETE") && path.startsWith("/lifecycle/server/messages/")) {
                String id = path.substring("/lifecycle/server/messages/".length());
                for (Message message : account.messages) {
                    if (message.id.equals(id)) {
                        message.readByUsername = form.get("readByUsername");
                        message.readByEmail = form.get("readByEmail");
                        send(exchange, 200, "application/json", "{}");
                        return;
                    }
                }
                send(exchange, 404, "text/plain", "No such message");
            } else if (call.equals("POST /transfer")) {
                if (!"PROVISIONED".equals(account.dbState)) {
                    send(exchange, 400, "text/plain", "There is no database to transfer");
                    return;
                }
                account.dbState = "TRANSFERRED";
                account.dbMessage = "Transferred to " + form.get("heroku_user");
                account.creds = null;
                account.db = null;
                send(exchange, 200, "application/json", "{}");
            } else {
                send(exchange, 404, "text/plain", "Not found");
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    private void openAccount(HttpExchange exchange, Map<String, String> form) throws IOException {
        Account account = new Account();
        account.serverKey = form.get("serverKey");
        account.token = form.get("privateToken");
        if (account.serverKey == null || account.serverKey.isEmpty() || account.token == null || account.token.isEmpty()) {
            send(exchange, 400, "text/plain", "serverKey and privateToken are required");
            return;
        }
        account.sen = form.get("sen");
        account.email = form.get("email");
        account.author = form.get("author");
        account.authorEmail = form.get("authorEmail");
        Account old = accounts.put(account.serverKey, account);
        if (old != null) {
            disconnect(old);
        }
        exchange.getResponseHeaders().set("Location", "/lifecycle/server");
        send(exchange, 303, "text/plain", "Account opened");
    }

    /** The code sends "Basic " + base64url(serverId + ":" + token), without padding. */
    private Account authenticate(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String decoded;
        try {
            decoded = new String(Base64.getUrlDecoder().decode(authorization.substring("Basic ".length()).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = decoded.indexOf(':');
        if (colon < 0) {
            return null;
        }
        Account account = accounts.get(decoded.substring(0, colon));
        return account != null && account.token.equals(decoded.substring(colon + 1)) ? account : null;
    }

    /** Starts an in-memory HSQLDB for the account, created with its own user and password, and welcomes it. */
    private void provision(Account account) throws IOException {
        int n = ++lastDb;
        String dbname = "provisioned-" + n;
        String username = "user" + n;
        String password = new BigInteger(130, random).toString(32);
        int port;
        ServerSocket socket = new ServerSocket(0);
        try {
            port = socket.getLocalPort();
        } finally {
            socket.close();
        }
        Server db = new Server();
        db.setLogWriter(null);
        db.setSilent(true);
        db.setNoSystemExit(true);
        db.setAddress("127.0.0.1");
        db.setPort(port);
        db.setDatabaseName(0, dbname);
        db.setDatabasePath(0, "mem:" + dbname + ";user=" + username + ";password=" + password);
        db.start();
        databases.add(db);

        account.db = db;
        account.creds = new LinkedHashMap<String, String>();
        account.creds.put("server", "127.0.0.1");
        account.creds.put("port", String.valueOf(port));
        account.creds.put("dbname", dbname);
        account.creds.put("username", username);
        account.creds.put("password", password);
        account.creds.put("params", "");
        account.dbState = "PROVISIONED";
        account.dbMessage = "Created";

        Message welcome = new Message();
        welcome.id = String.valueOf(++lastMessage);
        welcome.message = "Welcome! Your database " + dbname + " is ready.";
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        welcome.date = format.format(new Date());
        account.messages.add(welcome);
    }

    private void disconnect(Account account) {
        if (account.db != null) {
            account.db.stop();
            databases.remove(account.db);
            account.db = null;
        }
        account.creds = null;
        account.dbState = "UNINSTALLED";
        account.dbMessage = "Uninstalled by the owner";
    }

    private String dbStatus(Account account) {
        Map<String, Object> status = new LinkedHashMap<String, Object>();
        status.put("status", account.dbState == null || account.dbState.equals("REQUESTED") ? "NOT_YET" : account.dbState);
        status.put("message", account.dbMessage);
        if (account.creds != null) {
            status.put("creds", account.creds);
        }
        return new Gson().toJson(status);
    }

    /** Reads an application/x-www-form-urlencoded body (ISO-8859-1 unless the request names a charset). */
    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read; (read = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, read);
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (bytes.size() == 0 || contentType == null || !contentType.startsWith("application/x-www-form-urlencoded")) {
            return form;
        }
        String charset = contentType.contains("charset=") ? contentType.substring(contentType.indexOf("charset=") + "charset=".length()).trim() : "ISO-8859-1";
        for (String pair : new String(bytes.toByteArray(), "ISO-8859-1").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), charset), URLDecoder.decode(pair.substring(eq + 1), charset));
            }
        }
        return form;
    }

    private static void send(HttpExchange exchange, int code, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
