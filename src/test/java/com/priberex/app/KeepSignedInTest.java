/*
 * Runs MainActivity under Robolectric against a CloudServer on the port of the configured cloud
 * URL, so its sign-in and session checks make real HTTP calls from their own threads. Those
 * threads post back to the main looper, so each test waits in awaitPage until the WebView shadow
 * shows the expected URL, header or toast. Saved pairs go through CredentialStore and so through
 * the provider registered in setUp.
 */
package com.priberex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import com.priberex.stubs.AndroidKeyStoreProvider;
import com.priberex.stubs.CloudServer;

import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 5 to 7: keep me signed in and the session check, against the stand-in cloud on the configured port. */
@RunWith(RobolectricTestRunner.class)
public class KeepSignedInTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, String> accounts = CloudServer.accounts("ann@example.com:secret");
    private final String baseUrl = app.getString(R.string.cloud_base_url);
    private CloudServer server;

    @Before
    public void setUp() throws Exception {
        Security.addProvider(new AndroidKeyStoreProvider());
        server = new CloudServer(Uri.parse(baseUrl).getPort(), accounts);
        // Without a saved PIN, onCreate would start PIN setup and finish, leaving no WebView to
        // inspect.
        new LockStore(app).setPin("1357");
    }

    @After
    public void tearDown() {
        server.stop();
        // Removal is by name; the generated keys sit in the provider's static map, so they outlive
        // it and reach the next test.
        Security.removeProvider(AndroidKeyStoreProvider.NAME);
    }

    @Test
    public void pairHandedOverByThePageSignsInOnNextStart() throws Exception {
        WebView webView = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.webView);
        ((MainActivity.KeepSignedIn) shadowOf(webView).getJavascriptInterface(MainActivity.JS_INTERFACE))
                .save("ann@example.com", "secret");
        String blob = prefs().getString(CredentialStore.KEY_BLOB, "");
        // ISO-8859-1 turns each stored byte into one char, so the password would be found if it
        // were stored as plain bytes.
        assertFalse(new String(Base64.decode(blob, Base64.NO_WRAP), StandardCharsets.ISO_8859_1).contains("secret"));

        // A second activity finds the saved pair and signs in; only signIn's token branch adds the
        // header waited for.
        ShadowWebView page = awaitPage(Robolectric.buildActivity(MainActivity.class).setup(),
                p -> p.getLastAdditionalHttpHeaders() != null);
        assertEquals(baseUrl, page.getLastLoadedUrl());
        assertEquals(CloudLogin.SessionState.VALID, CloudLogin.checkSession(baseUrl, token(page)));
    }

    @Test
    public void failedSignInClearsOnlyRefusedPairs() throws Exception {
        new CredentialStore(app).save("ann@example.com", "wrong");
        ShadowWebView page = awaitPage(Robolectric.buildActivity(MainActivity.class).setup(),
                p -> p.getLastLoadedUrl() != null);
        // A wrong password is refused, so signIn clears the pair, shows the failed toast and loads
        // the URL without headers.
        assertNull(page.getLastAdditionalHttpHeaders());
        assertFalse(new CredentialStore(app).hasCredentials());
        assertEquals(app.getString(R.string.keep_signed_in_failed), ShadowToast.getTextOfLatestToast());

        // With no server the call fails without a refusal, so the pair stays and the offline toast
        // is shown.
        server.stop();
        new CredentialStore(app).save("ann@example.com", "secret");
        awaitPage(Robolectric.buildActivity(MainActivity.class).setup(), p -> p.getLastLoadedUrl() != null);
        assertTrue(new CredentialStore(app).hasCredentials());
        assertEquals(app.getString(R.string.keep_signed_in_offline), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void expiredSessionSignsInAgainWhenBackInForeground() throws Exception {
        new CredentialStore(app).save("ann@example.com", "secret");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        String first = token(awaitPage(main, p -> p.getLastAdditionalHttpHeaders() != null));

        server.stop();
        server = new CloudServer(Uri.parse(baseUrl).getPort(), accounts);
        main.pause().stop().restart().resume();
        // The new server is expected to reject the first token, so onRestart's check gives EXPIRED
        // and signs in again; the wait holds until the header carries a different token.
        String second = token(awaitPage(main, p -> p.getLastAdditionalHttpHeaders() != null && !first.equals(token(p))));
        assertEquals(CloudLogin.SessionState.VALID, CloudLogin.checkSession(baseUrl, second));

        server.stop();
        main.pause().stop().restart().resume();
        // With no server the check gives UNKNOWN, which only posts the offline toast.
        awaitPage(main, p -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.keep_signed_in_offline), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void credentialStoreRules() {
        CredentialStore store = new CredentialStore(app);
        // Spaces around the email are expected to be trimmed, and saving an empty password removes
        // the pair.
        store.save(" ann@example.com ", "secret");
        assertArrayEquals(new String[]{"ann@example.com", "secret"}, store.load());
        store.save("ann@example.com", "");
        assertFalse(store.hasCredentials());

        store.save("ann@example.com", "secret");
        byte[] blob = Base64.decode(prefs().getString(CredentialStore.KEY_BLOB, ""), Base64.NO_WRAP);
        // One flipped bit in the last stored byte must make load give null and hasCredentials
        // false, not a wrong pair or an exception.
        blob[blob.length - 1] ^= 1;
        prefs().edit().putString(CredentialStore.KEY_BLOB, Base64.encodeToString(blob, Base64.NO_WRAP)).commit();
        assertNull(store.load());
        assertFalse(store.hasCredentials());
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(CredentialStore.PREFS, Context.MODE_PRIVATE);
    }

    private static String token(ShadowWebView page) {
        // String.valueOf turns a missing header into the text null instead of throwing.
        return String.valueOf(page.getLastAdditionalHttpHeaders().get("Authorization")).replace("Bearer ", "");
    }

    /** Runs the main looper until the background sign-in or check has left the page in the expected state. */
    private static ShadowWebView awaitPage(ActivityController<MainActivity> main, Predicate<ShadowWebView> done)
            throws InterruptedException {
        ShadowWebView page = shadowOf((WebView) main.get().findViewById(R.id.webView));
        // At most 200 rounds of 25 ms, about five seconds; idling before each test runs any result
        // the background thread has already posted.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.test(page)) {
                return page;
            }
            Thread.sleep(25);
        }
        fail("the page did not get there in time");
        return page;
    }
}
