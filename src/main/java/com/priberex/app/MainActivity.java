package com.priberex.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collections;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The main screen: the cloud web app in a WebView, behind the app-lock overlay.
 */
public class MainActivity extends AppCompatActivity {

    static final String EXTRA_SKIP_LOCK_ONCE = "skip_lock_once";
    /** The name under which the cloud page reaches {@link KeepSignedIn}. */
    static final String JS_INTERFACE = "KeepSignedIn";

    private WebView webView;
    private CredentialStore credentials;
    private String baseUrl;
    // Read and written on the main thread only.
    private String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LockStore store = new LockStore(this);
        // First run: the PIN is chosen before anything else, and setup comes back here once it is saved.
        if (!store.hasPin()) {
            startActivity(new Intent(this, PinSetupActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);

        View overlay = findViewById(R.id.lockOverlay);
        EditText pinInput = findViewById(R.id.lockPinInput);
        TextView error = findViewById(R.id.lockError);
        // Right after the PIN was chosen, it is not asked for again.
        if (getIntent().getBooleanExtra(EXTRA_SKIP_LOCK_ONCE, false)) {
            overlay.setVisibility(View.GONE);
        }
        findViewById(R.id.btnUnlockPin).setOnClickListener(v -> {
            String pin = pinInput.getText() != null ? pinInput.getText().toString() : "";
            if (store.verifyPin(pin)) {
                pinInput.setText("");
                overlay.setVisibility(View.GONE);
            } else {
                error.setText(getString(R.string.lock_pin_wrong));
                error.setVisibility(View.VISIBLE);
            }
        });
        findViewById(R.id.btnChangePin).setOnClickListener(v -> startActivity(
                new Intent(this, PinSetupActivity.class).putExtra(PinSetupActivity.EXTRA_CHANGE_PIN, true)));

        baseUrl = getString(R.string.cloud_base_url);
        credentials = new CredentialStore(this);
        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain client keeps the cloud's links inside the view.
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(new KeepSignedIn(), JS_INTERFACE);
        if (credentials.hasCredentials()) {
            new Thread(this::signIn).start();
        } else {
            webView.loadUrl(baseUrl);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        String current = token;
        if (current == null) {
            return;
        }
        new Thread(() -> {
            CloudLogin.SessionState state = CloudLogin.checkSession(baseUrl, current);
            if (state == CloudLogin.SessionState.EXPIRED) {
                signIn();
            } else if (state == CloudLogin.SessionState.UNKNOWN) {
                runOnUiThread(() -> toast(R.string.keep_signed_in_offline));
            }
        }).start();
    }

    /**
     * Signs in with the saved pair; runs off the main thread and loads the page on it, with the token
     * when there is one.
     */
    private void signIn() {
        String[] pair = credentials.load();
        CloudLogin.Result result = pair != null ? CloudLogin.signIn(baseUrl, pair[0], pair[1]) : null;
        runOnUiThread(() -> {
            token = result != null ? result.token : null;
            if (token != null) {
                webView.loadUrl(baseUrl, Collections.singletonMap("Authorization", "Bearer " + token));
                return;
            }
            if (result != null && result.invalidCredentials) {
                credentials.clear();
                toast(R.string.keep_signed_in_failed);
            } else if (result != null) {
                toast(R.string.keep_signed_in_offline);
            }
            webView.loadUrl(baseUrl);
        });
    }

    private void toast(int message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /** Through this the cloud page hands over the pair to keep; blank input clears the saved one. */
    public final class KeepSignedIn {
        @JavascriptInterface
        public void save(String email, String password) {
            credentials.save(email, password);
        }
    }
}
