// Stand-in for the remote provisioning service (the plug-in's PROVISIONING_API_URL, which the code's own
// setting -Dlorrirel.dev-mode=true points at http://localhost:9000/lifecycle). The real service provisions
// databases on other machines and is not rebuilt here: this plain server answers the calls the plug-in makes
// (ProvisioningAPIResource, ProvisioningAPIService) from its own memory. A provisioned database is its name, user
// and password on 127.0.0.1:5432; no database runs there (the plug-in keeps them for PostgreSQL, not in this tree).
package com.lorrirel.provisioning;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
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

/**
 * Routes every /lifecycle request through handle. POST /lifecycle opens an account under its
 * serverKey and token, and each /lifecycle/server call must carry Basic credentials that match an
 * account. A database asked for with PUT /db reads NOT_YET until the next GET /db. That call makes
 * it PROVISIONED with fresh credentials and adds an unread welcome message. DELETE of the server
 * or POST /transfer drops the credentials. A message stays listed until a DELETE of its id sets a
 * readByUsername. All state is kept in this one handler's fields.
 */
public class ProvisioningServer implements HttpHandler {

    private final HttpServer http;
    /** Accounts by server key; opening an account again for the same server key replaces it. */
    private final Map<String, Account> accounts = new HashMap<String, Account>();
    private final SecureRandom random = new SecureRandom();
    private int lastDb = 0;
    private int lastMessage = 0;

    private static class Account {
        String token, email;
        /** null (no database), REQUESTED, PROVISIONED, TRANSFERRED or UNINSTALLED. */
        String dbState;
        String dbMessage;
        Map<String, String> creds;
        final List<Message> messages = new ArrayList<Message>();
    }

    private static class Message {
        String id, message, date;
        transient String readByUsername;
    }

    private ProvisioningServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/lifecycle", this);
    }

    /** Listens on 127.0.0.1:port under /lifecycle. */
    public static void start(int port) throws IOException {
        new ProvisioningServer(port).http.start();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Map<String, String> form = readForm(exchange);
            if (path.equals("/lifecycle") && method.equals("POST")) {
                openAccount(exchange, form);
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
        account.token = form.get("privateToken");
        account.email = form.get("email");
        accounts.put(form.get("serverKey"), account);
        exchange.getResponseHeaders().set("Location", "/lifecycle/server");
        send(exchange, 303, "text/plain", "Account opened");
    }

    /** The code sends "Basic " + base64(serverId + ":" + token), as RFC 7617 has it. */
    private Account authenticate(String authorization) {
        if (authorization == null) {
            return null;
        }
        String[] decoded = new String(Base64.getDecoder().decode(authorization.substring("Basic ".length()).trim()), StandardCharsets.UTF_8).split(":", 2);
        Account account = accounts.get(decoded[0]);
        return account != null && account.token.equals(decoded[1]) ? account : null;
    }

    /** Gives the account a database of its own name, user and password, and welcomes it. */
    private void provision(Account account) {
        int n = ++lastDb;
        String dbname = "provisioned-" + n;
        account.creds = new LinkedHashMap<String, String>();
        account.creds.put("server", "127.0.0.1");
        account.creds.put("port", "5432");
        account.creds.put("dbname", dbname);
        account.creds.put("username", "user" + n);
        account.creds.put("password", new BigInteger(130, random).toString(32));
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

    /** Reads the body as a form (application/x-www-form-urlencoded), which the plug-in sends in UTF-8. */
    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : IOUtils.toString(exchange.getRequestBody(), "ISO-8859-1").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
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
