/*
 * Keeps sign-in credentials for a keep-signed-in feature in a private SharedPreferences file,
 * delegating encryption to CredentialCryptoM and doing nothing below API 23. Invalid input, failed
 * encryption and unreadable or incomplete blobs all lead to clear, so no broken entry is left
 * behind.
 */
package com.priberex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

/**
 * Stores credentials with Android Keystore (AES/GCM) on API 23+.
 */
final class CredentialStore {
    static final String PREFS = "dmx_keep_signed_in";
    /**
     * Must match the key CredentialCryptoM writes under.
     */
    static final String KEY_BLOB = "cred_blob";

    private final SharedPreferences prefs;

    CredentialStore(Context context) {
        // The application context keeps the store from holding on to a shorter-lived context.
        this.prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    boolean hasCredentials() {
        if (!isSupported()) {
            return false;
        }
        String blob = prefs.getString(KEY_BLOB, null);
        return blob != null && !blob.isEmpty();
    }

    void save(String email, String password) {
        if (!isSupported()) {
            return;
        }
        // Blank input erases any stored pair instead of saving it; e.g. an email of only spaces
        // clears the entry.
        if (email == null || password == null
                || email.trim().isEmpty() || password.isEmpty()) {
            clear();
            return;
        }
        try {
            CredentialCryptoM.save(prefs, email, password);
        } catch (Exception e) {
            clear();
        }
    }

    String[] load() {
        if (!hasCredentials()) {
            return null;
        }
        try {
            String[] pair = CredentialCryptoM.load(prefs);
            if (pair == null) {
                clear();
            }
            return pair;
        } catch (Exception e) {
            clear();
            return null;
        }
    }

    /**
     * Runs on any API level, so it also removes an entry left on an unsupported device.
     */
    void clear() {
        prefs.edit().remove(KEY_BLOB).apply();
    }
}
