/*
 * Signs a user in against a server and checks whether a saved bearer token still works, using
 * blocking HttpURLConnection calls that report outcomes as return values instead of throwing.
 * signIn posts the credentials as JSON and folds the status and body into a Result carrying either
 * a token or a message plus an invalid-credentials flag. checkSession sends the token in an
 * Authorization header and maps only the status code to a SessionState, without reading the body.
 * Both strip one trailing slash from the base URL before appending the path, and both disconnect
 * in finally whatever the outcome.
 */
package com.priberex.app;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Sign-in and session checks via POST /api/auth/login and GET /api/auth/me.
 */
final class CloudLogin {

    /**
     * Outcome of signIn: on success token is set and message is null; on failure token is null and
     * message holds the server text, the "Login failed" default, or an exception message that may
     * itself be null.
     */
    static final class Result {
        final String token;
        final String message;
        final boolean invalidCredentials;

        Result(String token, String message, boolean invalidCredentials) {
            this.token = token;
            this.message = message;
            this.invalidCredentials = invalidCredentials;
        }
    }

    static Result signIn(String baseUrl, String email, String password) {
        HttpURLConnection connection = null;
        try {
            // Removing a single trailing slash avoids a double slash, e.g. base "x/" becomes "x"
            // and the URL becomes "x/api/auth/login".
            String base = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
            URL url = new URL(base + "/api/auth/login");
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "DMX-Cloud-Android/1.3");

            JSONObject body = new JSONObject();
            body.put("username", email);
            body.put("password", password);
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            // Declaring the exact byte count sends a Content-Length header and must happen before
            // getOutputStream is called.
            connection.setFixedLengthStreamingMode(bytes.length);
            OutputStream os = connection.getOutputStream();
            os.write(bytes);
            os.close();

            int code = connection.getResponseCode();
            // For non-2xx statuses the body is only reachable through getErrorStream, since
            // getInputStream throws; getErrorStream can return null, which readFully turns into an
            // empty string.
            InputStream stream = code >= 200 && code < 300
                    ? connection.getInputStream()
                    : connection.getErrorStream();
            String text = readFully(stream);
            // An empty body becomes an empty object so the optString defaults below apply; a body
            // that is not JSON throws and ends in the catch block.
            JSONObject json = text != null && !text.isEmpty()
                    ? new JSONObject(text)
                    : new JSONObject();

            if (code >= 200 && code < 300) {
                String token = json.optString("token", "");
                // A 2xx reply without a usable token still counts as a failure, with
                // invalidCredentials false.
                if (token.isEmpty()) {
                    return new Result(null, "Login failed", false);
                }
                return new Result(token, null, false);
            }

            String message = json.optString("message", "Login failed");
            // The flag is true for 401 or 403, or for that exact message under any status; e.g. a
            // 500 with "Invalid credentials" gives true, a 400 with another message gives false.
            boolean invalid = code == 401 || code == 403 || "Invalid credentials".equals(message);
            return new Result(null, message, invalid);
        } catch (Exception e) {
            // Timeouts, bad URLs and unparsable bodies all land here with invalidCredentials
            // false, so callers can tell them apart from rejected credentials.
            return new Result(null, e.getMessage(), false);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    enum SessionState {
        VALID,
        EXPIRED,
        UNKNOWN
    }

    /**
     * Checks the token via GET /api/auth/me — EXPIRED only for a missing token or a 401 response.
     */
    static SessionState checkSession(String baseUrl, String token) {
        // A missing token is answered locally without any network request.
        if (token == null || token.isEmpty()) {
            return SessionState.EXPIRED;
        }
        HttpURLConnection connection = null;
        try {
            String base = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
            URL url = new URL(base + "/api/auth/me");
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(12000);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("User-Agent", "DMX-Cloud-Android/1.3");
            int code = connection.getResponseCode();
            if (code >= 200 && code < 300) {
                return SessionState.VALID;
            }
            if (code == 401) {
                return SessionState.EXPIRED;
            }
            // Any other status, e.g. 403 or 500, is reported as UNKNOWN rather than EXPIRED, as
            // are exceptions below.
            return SessionState.UNKNOWN;
        } catch (Exception e) {
            return SessionState.UNKNOWN;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * readLine drops line terminators, so multi-line bodies are joined with no separator; this is
     * harmless for the JSON parsed in signIn.
     */
    private static String readFully(InputStream stream) throws Exception {
        if (stream == null) {
            return "";
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        reader.close();
        return sb.toString();
    }

}
