/*
 * Stores values in an Android SharedPreferences file as AES-encrypted, Base64-encoded strings,
 * with keys optionally encrypted too. The constructor builds and initialises three shared Cipher
 * objects from a SHA-256 digest of the given key string. Typed put methods turn values into text
 * for putString, and the typed getters decrypt and parse them back. If cipher setup fails,
 * initialized stays false and encrypt, decrypt and toKey all pass text through unchanged, so
 * values are then stored as plain text. The string-set methods use the raw key and write the set
 * without encryption.
 */
package com.zalrolix.wrenda.secure;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.tools.AppLogger;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurePreferences {
    /**
     * ECB with no IV encrypts a given key name to the same bytes every time, so an encrypted key
     * name can be looked up again later.
     */
    private static String ECB_TRANSFORMATION = "AES/ECB/PKCS5Padding";// used for keys only
    private static String CBC_TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private final SharedPreferences preferences;
    /**
     * When true, each key name goes through toKey's encryption before it reaches the underlying
     * preferences.
     */
    private final boolean encryptKeys;

    private Cipher ecbKeyCipher;
    private Cipher cbcEncryptCipher;
    private Cipher cbcDecryptCipher;
    /**
     * Read by encrypt, decrypt and toKey. When it is false, they skip encryption.
     */
    private boolean initialized;

    public SecurePreferences(final Context context, final String preferenceName, final String obfuscatedKeys, final boolean encryptKeys) {
        preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        this.encryptKeys = encryptKeys;

        // All three ciphers are created before initCiphers runs, because getIv reads the block
        // size from cbcEncryptCipher.
        try {
            cbcEncryptCipher = Cipher.getInstance(CBC_TRANSFORMATION);
            cbcDecryptCipher = Cipher.getInstance(CBC_TRANSFORMATION);
            ecbKeyCipher = Cipher.getInstance(ECB_TRANSFORMATION);

            initCiphers(obfuscatedKeys);
            initialized = true;
        } catch (GeneralSecurityException ex) {
            initialized = false;
            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "SecurePreferences", "SecurePreferences",
                "Default Charset:" + Charset.defaultCharset().toString() + " message: " + ex.toString(), 1L);
        } catch (UnsupportedEncodingException e) {
            initialized = false;
            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "SecurePreferences", "SecurePreferences",
                "Default Charset:" + Charset.defaultCharset().toString() + " message: " + e.toString(), 1L);
        }
    }

    /**
     * Both CBC ciphers get the same key and IV, so anything cbcEncryptCipher writes can be read
     * back by cbcDecryptCipher.
     */
    protected void initCiphers(final String secureKey) throws UnsupportedEncodingException, NoSuchAlgorithmException,
        InvalidKeyException, InvalidAlgorithmParameterException {

        IvParameterSpec ivParameterSpec = getIv();
        SecretKeySpec secretKey = getSecretKey(secureKey);

        cbcEncryptCipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);
        cbcDecryptCipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
        ecbKeyCipher.init(Cipher.ENCRYPT_MODE, secretKey);
    }

    /**
     * Fills one cipher block (16 bytes for AES) with the leading bytes of a constant string, so
     * every run produces the same IV and it never has to be stored with the data.
     */
    protected IvParameterSpec getIv() {
        byte[] iv = new byte[cbcEncryptCipher.getBlockSize()];
        System.arraycopy("fldsjfodasjifudslfjdsaofshaufihadsf".getBytes(), 0, iv, 0, cbcEncryptCipher.getBlockSize());
        return new IvParameterSpec(iv);
    }

    protected SecretKeySpec getSecretKey(final String key) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        byte[] keyBytes = createKeyBytes(key);
        return new SecretKeySpec(keyBytes, CBC_TRANSFORMATION);
    }

    /**
     * SHA-256 always gives 32 bytes, so a key string of any length becomes a 256-bit AES key.
     */
    protected byte[] createKeyBytes(final String key) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.reset();
        byte[] keyBytes = md.digest(key.getBytes("UTF-8"));
        return keyBytes;
    }

    /**
     * A null value deletes the entry instead of storing it, so a later getString returns its
     * default.
     */
    public SecurePreferences putString(final String key, final String value) {
        if (value == null) {
            preferences.edit().remove(toKey(key)).commit();
        } else {
            putValue(toKey(key), value);
        }
        return this;
    }

    /**
     * Numbers and booleans are stored as their decimal or "true"/"false" text and parsed back by
     * the matching getter.
     */
    public SecurePreferences putInt(final String key, final int value) {
        putString(key, Integer.toString(value));
        return this;
    }

    public SecurePreferences putLong(final String key, final long value) {
        putString(key, Long.toString(value));
        return this;
    }

    public SecurePreferences putBoolean(final String key, final boolean value) {
        putString(key, Boolean.toString(value));
        return this;
    }

    /**
     * Uses the key as given, without toKey. When the key is absent it returns null rather than
     * defaultValues.
     */
    public Set<String> getStringSet(final String key, final Set<String> defaultValues) {
        if (preferences.contains(key))
            return preferences.getStringSet(key, defaultValues);
        return null;
    }

    /**
     * Writes the set under the raw key with no encryption, so only getStringSet can read it back.
     */
    public void putStringSet(final String key, final Set<String> value) {
        SharedPreferences.Editor editor = preferences.edit();

        if (preferences.contains(key))
            preferences.getStringSet(key, value);

        editor.putStringSet(key, value);
        editor.commit();
    }

    public boolean contains(final String key) {
        return preferences.contains(toKey(key));
    }

    public SecurePreferences remove(final String key) {
        preferences.edit().remove(toKey(key)).commit();
        return this;
    }

    /**
     * Any decrypt failure, such as bad Base64 or bad padding, is reported through TrackerHelper
     * and turned into defaultValue instead of an exception.
     */
    public String getString(final String key, final String defaultValue) {
        final String securedEncodedValue = preferences.getString(toKey(key), null);
        if (securedEncodedValue == null) {
            return defaultValue;
        }
        try {
            return decrypt(securedEncodedValue);
        } catch (Throwable e) {
            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "SecurePreferences", "getString",
                "Default Charset:" + Charset.defaultCharset().toString() + " message: " + e.toString() +" securedEncodedValue:" + securedEncodedValue, 1L);
            return defaultValue;
        }
    }

    /**
     * Both an empty stored string and text that will not parse as an int, e.g. "12a", give
     * defaultValue.
     */
    public int getInt(final String key, final int defaultValue) {
        final String securedEncodedValue = preferences.getString(toKey(key), null);
        if (TextUtils.isEmpty(securedEncodedValue)) {
            return defaultValue;
        }

        try {
            return Integer.parseInt(decrypt(securedEncodedValue));
        } catch (Throwable e) {
            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "SecurePreferences", "getInt",
                "Default Charset:" + Charset.defaultCharset().toString() + " message: " + e.toString() +" securedEncodedValue:" + securedEncodedValue, 1L);
            return defaultValue;
        }
    }

    /**
     * Failures here are logged through AppLogger instead of TrackerHelper.
     */
    public long getLong(final String key, final long defaultValue) {
        final String securedEncodedValue = preferences.getString(toKey(key), null);

        if (TextUtils.isEmpty(securedEncodedValue))
            return defaultValue;

        try {
            return Long.parseLong(decrypt(securedEncodedValue));
        } catch (Throwable e) {
            AppLogger.warning("SecurePreferences", "getLong, Default Charset:" + Charset.defaultCharset().toString() + " message: " + e.toString() +" securedEncodedValue:" + securedEncodedValue);

            return defaultValue;
        }
    }

    public boolean getBoolean(final String key, final boolean defaultValue) {
        final String securedEncodedValue = preferences.getString(toKey(key), null);

        if (TextUtils.isEmpty(securedEncodedValue))
            return defaultValue;

        try {
            // Boolean.parseBoolean does not throw. Any decrypted text other than "true" (in any
            // case) gives false, not defaultValue.
            return Boolean.parseBoolean(decrypt(securedEncodedValue));
        } catch (Throwable e) {
            AppLogger.warning("SecurePreferences", "GetBoolean, Default Charset:" + Charset.defaultCharset().toString() + " message: " + e.toString() +" securedEncodedValue:" + securedEncodedValue);

            return defaultValue;
        }
    }

    /**
     * Removes every entry in the file, including string sets and entries written under plain keys.
     */
    public SecurePreferences clear() {
        preferences.edit().clear().commit();
        return this;
    }

    /**
     * If key encryption throws, the plain key is returned, so the value is stored or looked up
     * under the unencrypted name.
     */
    private String toKey(final String key) {
        if (encryptKeys && initialized) {
            try {
                return encrypt(key, ecbKeyCipher);
            } catch (Throwable ex) {
                AppLogger.warning("SecurePreferences", "toKey, Default Charset:" + Charset.defaultCharset().toString() + " message: " + ex.toString() +" Key:" + key);
                return key;
            }
        } else {
            return key;
        }
    }

    /**
     * Errors are only logged, so a failed encryption leaves any earlier value under that key in
     * place.
     */
    private void putValue(final String key, final String value) {
        try {
            String securedEncodedValue = encrypt(value, cbcEncryptCipher);
            preferences.edit().putString(key, securedEncodedValue).commit();
        } catch (Throwable e) {
            AppLogger.warning("SecurePreferences", "putValue, Default Charset:" + Charset.defaultCharset().toString() + " message: " + e.toString());

        }
    }

    /**
     * Synchronized because the Cipher objects are shared across calls and hold internal state.
     * doFinal returns each cipher to its initialised state, so it can be reused.
     */
    protected synchronized String encrypt(final String value, final Cipher cipher) throws SecurePreferencesException {
        if (!initialized)
            return value;
        byte[] secureValue;
        try {
            secureValue = doCipher(cipher, value.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new SecurePreferencesException(e);
        }

        return Base64.encodeToString(secureValue, Base64.NO_WRAP);
    }

    /**
     * Reverses putValue: Base64 text, then CBC decryption, then UTF-8. Strings that were stored
     * while initialized was false come back unchanged only if it is still false.
     */
    protected synchronized String decrypt(final String securedEncodedValue) {
        if (!initialized)
            return securedEncodedValue;

        byte[] securedValue;
        try {
            securedValue = Base64.decode(securedEncodedValue.getBytes("US-ASCII"), Base64.NO_WRAP);
        }
        catch (UnsupportedEncodingException e) {
            // Every Java platform must support US-ASCII, so this branch is not expected to run.
            throw new AssertionError(e);
        }

        byte[] value = doCipher(cbcDecryptCipher, securedValue);
        try {
            return new String(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new SecurePreferencesException(e);
        }
    }

    /**
     * Checked cipher exceptions are wrapped in an unchecked SecurePreferencesException, which the
     * getters' Throwable catches turn into default values.
     */
    private static byte[] doCipher(final Cipher cipher, final byte[] bytes) throws SecurePreferencesException {
        try {
            return cipher.doFinal(bytes);
        } catch (Exception e) {
            throw new SecurePreferencesException(e);
        }
    }

    public static class SecurePreferencesException extends RuntimeException {
        public SecurePreferencesException(Throwable e) {
            super(e);
        }
    }
}
