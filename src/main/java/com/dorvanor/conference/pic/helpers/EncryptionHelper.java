/*
 * Turns a text into Base64 of a fresh 16-byte IV followed by its AES/CBC cipher text, and turns
 * that back with the same static key. Each call to encryptToken draws a new IV, so one token
 * encrypts to different text each time, and decryptToken still reads it back from the IV stored in
 * front. Both methods log and return null when the cipher fails instead of throwing.
 */
package com.dorvanor.conference.pic.helpers;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the credentials kept in preferences (AES/CBC, random IV in front of the cipher text,
 * stored as Base64 text). decryptToken(encryptToken(s)) gives s back.
 */
public class EncryptionHelper {

    private static final String TAG = "EncryptionHelper";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    /**
     * AES takes only 16, 24 or 32 key bytes; this text is 16 bytes in UTF-8, so the cipher runs as
     * AES-128.
     */
    private static final SecretKeySpec KEY = new SecretKeySpec("conference-prefs".getBytes(UTF_8), "AES");
    private static final int IV_LENGTH = 16;

    /**
     * Returns null if the platform cannot encrypt.
     */
    public static String encryptToken(String token) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, KEY, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(token.getBytes(UTF_8));
            // The output holds the IV first, then the cipher text. A 5-byte token pads to one
            // 16-byte block, which gives 32 bytes and 44 Base64 characters.
            byte[] out = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "Error encrypting token", e);
            return null;
        }
    }

    /**
     * Returns null for text that encryptToken did not produce.
     */
    public static String decryptToken(String encryptedToken) {
        try {
            byte[] in = Base64.decode(encryptedToken, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // Input under 16 decoded bytes makes IvParameterSpec throw IllegalArgumentException,
            // which is caught below and gives null.
            cipher.init(Cipher.DECRYPT_MODE, KEY, new IvParameterSpec(in, 0, IV_LENGTH));
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.e(TAG, "Error decrypting token", e);
            return null;
        }
    }
}
