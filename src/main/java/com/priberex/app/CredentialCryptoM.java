/*
 * Encrypts an email and password pair with an AES key held in the Android Keystore and keeps the
 * result as one Base64 string in the SharedPreferences passed in. save serializes the pair to
 * JSON, encrypts it with an IV chosen by the cipher, and writes a blob that prefixes the IV with
 * its length. load reverses that layout, checks lengths, decrypts and returns the pair or null.
 * Both go through getOrCreateKey, which creates the key on first use, so a blob can only be read
 * while the same keystore key exists.
 */
package com.priberex.app;

import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/**
 * AndroidKeyStore + AES/GCM — API 23+ only.
 */
final class CredentialCryptoM {
    /**
     * If the key under this alias is removed, getOrCreateKey makes a new one and decrypting an
     * older blob fails its GCM tag check, so load throws.
     */
    private static final String KEYSTORE_ALIAS = "dmx_cloud_keep_signin";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int GCM_TAG_BITS = 128;
    /**
     * Must equal CredentialStore.KEY_BLOB, because hasCredentials and clear read and remove the
     * same entry.
     */
    private static final String KEY_BLOB = "cred_blob";

    private CredentialCryptoM() {
    }

    static void save(SharedPreferences prefs, String email, String password) throws Exception {
        JSONObject json = new JSONObject();
        // The email is trimmed but the password is stored exactly as given.
        json.put("u", email.trim());
        json.put("p", password);
        byte[] plain = json.toString().getBytes(StandardCharsets.UTF_8);

        SecretKey key = getOrCreateKey();
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // No IV is supplied because the key requires randomized encryption, so the keystore picks
        // a fresh IV that getIV reads back for storage.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] iv = cipher.getIV();
        byte[] encrypted = cipher.doFinal(plain);

        // Blob layout: [iv length][iv][ciphertext + tag]
        byte[] blob = new byte[1 + iv.length + encrypted.length];
        // The IV length fits in one byte; e.g. a 12-byte IV and 30 bytes of ciphertext plus tag
        // give a 43-byte blob.
        blob[0] = (byte) iv.length;
        System.arraycopy(iv, 0, blob, 1, iv.length);
        System.arraycopy(encrypted, 0, blob, 1 + iv.length, encrypted.length);
        prefs.edit().putString(KEY_BLOB, Base64.encodeToString(blob, Base64.NO_WRAP)).apply();
    }

    static String[] load(SharedPreferences prefs) throws Exception {
        // A missing entry decodes to an empty array and is rejected by the length check below.
        String encoded = prefs.getString(KEY_BLOB, "");
        byte[] blob = Base64.decode(encoded, Base64.NO_WRAP);
        if (blob.length < 1 + 12) {
            return null;
        }
        int ivLen = blob[0] & 0xff;
        // The mask reads the length byte as 0 to 255; e.g. a 13-byte blob with ivLen 12 is
        // rejected because no ciphertext bytes remain.
        if (ivLen < 12 || 1 + ivLen >= blob.length) {
            return null;
        }
        byte[] iv = new byte[ivLen];
        System.arraycopy(blob, 1, iv, 0, ivLen);
        byte[] cipherText = new byte[blob.length - 1 - ivLen];
        System.arraycopy(blob, 1 + ivLen, cipherText, 0, cipherText.length);

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), new GCMParameterSpec(GCM_TAG_BITS, iv));
        // GCM verifies the tag here, so a modified blob or a different key makes doFinal throw.
        byte[] plain = cipher.doFinal(cipherText);
        JSONObject json = new JSONObject(new String(plain, StandardCharsets.UTF_8));
        String email = json.optString("u", "");
        String password = json.optString("p", "");
        // Empty fields are treated as no stored credentials; CredentialStore clears the blob when
        // it gets null.
        if (email.isEmpty() || password.isEmpty()) {
            return null;
        }
        return new String[]{email, password};
    }

    private static SecretKey getOrCreateKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore must be loaded before aliases can be queried; it takes no input
        // stream or password, hence null.
        keyStore.load(null);
        if (!keyStore.containsAlias(KEYSTORE_ALIAS)) {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            keyGenerator.init(new KeyGenParameterSpec.Builder(
                    KEYSTORE_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(true)
                    .build());
            keyGenerator.generateKey();
        }
        return (SecretKey) keyStore.getKey(KEYSTORE_ALIAS, null);
    }
}
