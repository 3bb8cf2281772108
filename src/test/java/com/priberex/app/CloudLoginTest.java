/*
 * Calls CloudLogin.signIn and checkSession against a JDK HttpServer on a free local port, whose
 * one handler answers with the status and body last stored in the fields. Each case stores its
 * reply and then makes its call, so the cases run one at a time on the same server, which is
 * rebuilt for every test.
 */
package com.priberex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** CloudLogin's branches, against a server that answers what each case sets. */
public class CloudLoginTest {

    private HttpServer server;
    private String baseUrl;
    private int status;
    private String body;

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Length -1 tells the JDK server there is no body, which an empty reply needs; any
            // other body is sent with its exact byte count.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        baseUrl = "http://localhost:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private CloudLogin.Result signIn(int status, String body) {
        this.status = status;
        this.body = body;
        return CloudLogin.signIn(baseUrl, "ann@example.com", "secret");
    }

    private CloudLogin.SessionState check(int status, String token) {
        this.status = status;
        this.body = "";
        return CloudLogin.checkSession(baseUrl, token);
    }

    @Test
    public void signInOutcomes() {
        CloudLogin.Result ok = signIn(200, "{\"token\":\"t1\"}");
        assertEquals("t1", ok.token);
        assertNull(ok.message);

        CloudLogin.Result noToken = signIn(200, "{}");
        assertNull(noToken.token);
        assertEquals("Login failed", noToken.message);
        assertFalse(noToken.invalidCredentials);

        CloudLogin.Result notJson = signIn(200, "<html>");
        assertNull(notJson.token);
        assertFalse(notJson.invalidCredentials);

        // 401 and 403 are refusals whatever the body, and so is a 400 saying Invalid credentials;
        // a 500 is not, and its message comes through.
        assertTrue(signIn(401, "").invalidCredentials);
        assertTrue(signIn(403, "{\"message\":\"Forbidden\"}").invalidCredentials);
        assertTrue(signIn(400, "{\"message\":\"Invalid credentials\"}").invalidCredentials);
        CloudLogin.Result down = signIn(500, "{\"message\":\"Maintenance\"}");
        assertFalse(down.invalidCredentials);
        assertEquals("Maintenance", down.message);
    }

    @Test
    public void sessionStates() {
        assertEquals(CloudLogin.SessionState.VALID, check(200, "t1"));
        assertEquals(CloudLogin.SessionState.EXPIRED, check(401, "t1"));
        // 403 is a refusal at sign-in but UNKNOWN here, so onRestart only shows the offline toast;
        // an empty token counts as EXPIRED even on 200.
        assertEquals(CloudLogin.SessionState.UNKNOWN, check(403, "t1"));
        assertEquals(CloudLogin.SessionState.EXPIRED, check(200, ""));
    }

    @Test
    public void unreachableServerIsNeitherBadCredentialsNorExpired() {
        // With the server stopped the connection fails, and neither flag may be set, since
        // MainActivity would then clear the pair or sign in again.
        server.stop(0);
        CloudLogin.Result result = CloudLogin.signIn(baseUrl, "ann@example.com", "secret");
        assertNull(result.token);
        assertFalse(result.invalidCredentials);
        assertEquals(CloudLogin.SessionState.UNKNOWN, CloudLogin.checkSession(baseUrl, "t1"));
    }
}
