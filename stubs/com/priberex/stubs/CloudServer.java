/*
 * Serves an HTTP sign-in flow: a POST to the login path reads username and password from its JSON
 * body (a body that fails to parse counts as empty) and returns a token, which later requests send
 * in an Authorization Bearer header. The token map links each issued token to its email. The me
 * endpoint and the page look the token up there, so they name the user only after a successful
 * login.
 */
package com.priberex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the cloud's sign-in service, on the JDK's HttpServer on this machine (localhost):
 * POST /api/auth/login, GET /api/auth/me and GET / (the page). Its accounts are given at its start;
 * its tokens are random and kept in memory only, so a restarted server has forgotten them.
 * Alone: java ... com.priberex.stubs.CloudServer PORT EMAIL:PASSWORD [EMAIL:PASSWORD ...]
 */
public final class CloudServer {

    private final Map<String, String> accounts;
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    public CloudServer(int port, Map<String, String> accounts) throws IOException {
        this.accounts = new HashMap<>(accounts);
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/auth/login", this::login);
        server.createContext("/api/auth/me", this::me);
        server.createContext("/", this::page);
        server.start();
    }

    /** Accounts as "email:password" pairs. */
    public static Map<String, String> accounts(String... pairs) {
        Map<String, String> accounts = new HashMap<>();
        for (String pair : pairs) {
            int colon = pair.indexOf(':');
            accounts.put(pair.substring(0, colon), pair.substring(colon + 1));
        }
        return accounts;
    }

    public void stop() {
        server.stop(0);
    }

    private void login(HttpExchange exchange) throws IOException {
        JSONObject body;
        try {
            body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            body = new JSONObject();
        }
        String email = body.optString("username");
        String password = accounts.get(email);
        if (password == null || !password.equals(body.optString("password"))) {
            send(exchange, 401, "application/json", json("message", "Invalid credentials"));
            return;
        }
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        tokens.put(token, email);
        send(exchange, 200, "application/json", json("token", token));
    }

    private void me(HttpExchange exchange) throws IOException {
        String email = signedIn(exchange);
        if (email == null) {
            send(exchange, 401, "application/json", json("message", "Unauthorized"));
        } else {
            send(exchange, 200, "application/json", json("username", email));
        }
    }

    private void page(HttpExchange exchange) throws IOException {
        String email = signedIn(exchange);
        send(exchange, 200, "text/html; charset=utf-8", "<html><body><p>"
                + (email == null ? "Not signed in" : "Signed in as " + email) + "</p></body></html>");
    }

    private String signedIn(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? tokens.get(header.substring(7)) : null;
    }

    private static String json(String key, String value) {
        return "{" + JSONObject.quote(key) + ":" + JSONObject.quote(value) + "}";
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        String[] pairs = java.util.Arrays.copyOfRange(args, 1, args.length);
        new CloudServer(Integer.parseInt(args[0]), accounts(pairs));
        System.out.println("Stand-in cloud on http://localhost:" + args[0] + "/ with " + pairs.length + " account(s)");
    }
}
