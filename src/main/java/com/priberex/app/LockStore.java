/*
 * Keeps a numeric app-lock PIN as a salted PBKDF2 hash in private shared preferences and checks
 * entered PINs against it. setPin validates the PIN, draws a fresh random salt, hashes, and saves
 * salt and hash in one edit. verifyPin reads both back, rehashes the candidate with the stored
 * salt and compares the Base64 strings. Until setPin has run, hasPin is false and so is every
 * verifyPin call.
 */
package com.priberex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

final class LockStore {

    static final int PIN_MIN = 4;
    static final int PIN_MAX = 8;

    private static final String PREFS = "dmx_app_lock";
    private static final String KEY_SALT = "pin_salt";
    private static final String KEY_HASH = "pin_hash";
    private static final int SALT_BYTES = 16;
    private static final int ITERATIONS = 12000;
    private static final int KEY_LENGTH = 256;

    private final SharedPreferences prefs;

    LockStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    boolean hasPin() {
        String salt = prefs.getString(KEY_SALT, null);
        String hash = prefs.getString(KEY_HASH, null);
        return salt != null && !salt.isEmpty() && hash != null && !hash.isEmpty();
    }

    /**
     * Accepts 4 to 8 characters that all pass Character.isDigit, so "0123" passes while "123" and
     * "12a4" fail; isDigit also accepts non-ASCII Unicode digits.
     */
    static boolean isValidPin(String pin) {
        if (pin == null) return false;
        int len = pin.length();
        if (len < PIN_MIN || len > PIN_MAX) return false;
        for (int i = 0; i < len; i++) {
            if (!Character.isDigit(pin.charAt(i))) return false;
        }
        return true;
    }

    void setPin(String pin) {
        if (!isValidPin(pin)) throw new IllegalArgumentException("invalid pin");
        byte[] salt = new byte[SALT_BYTES];
        // A new salt on every call means setting the same PIN twice stores two different hashes.
        new SecureRandom().nextBytes(salt);
        String hash = hashPin(pin, salt);
        prefs.edit()
                .putString(KEY_SALT, Base64.encodeToString(salt, Base64.NO_WRAP))
                .putString(KEY_HASH, hash)
                .apply();
    }

    boolean verifyPin(String pin) {
        if (!hasPin() || pin == null) return false;
        byte[] salt;
        try {
            // A salt that is not valid Base64 makes verification fail instead of throwing.
            salt = Base64.decode(prefs.getString(KEY_SALT, ""), Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            return false;
        }
        String stored = prefs.getString(KEY_HASH, "");
        String calculated = hashPin(pin, salt);
        return constantTimeEquals(stored, calculated);
    }

    private static String hashPin(String pin, byte[] salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), salt, ITERATIONS, KEY_LENGTH);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            // The 256-bit derived key is 32 bytes, which Base64 without wrapping turns into a
            // 44-character string.
            return Base64.encodeToString(factory.generateSecret(spec).getEncoded(), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException("pin hash failed", e);
        }
    }

    private static boolean constantTimeEquals(String a, String b) {
        if (a == null || b == null) return false;
        byte[] ab = a.getBytes();
        byte[] bb = b.getBytes();
        // Strings of different length return at once; equal-length ones are XORed over every byte
        // before deciding, so the loop never stops early.
        if (ab.length != bb.length) return false;
        int diff = 0;
        for (int i = 0; i < ab.length; i++) {
            diff |= ab[i] ^ bb[i];
        }
        return diff == 0;
    }
}
