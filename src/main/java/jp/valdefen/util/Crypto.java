package jp.valdefen.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's transport encryption for what it posts (device info, locations, FeliCa id):
 * AES-128/CBC/PKCS5Padding with the key below, a random IV put before the cipher text, the
 * whole in Base64 (no wrap).
 */
public class Crypto {
    private static final byte[] KEY = "vdf-transport-01".getBytes(StandardCharsets.UTF_8);
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String encrypt(String plain) {
        try {
            // A fresh random 16-byte IV for every call, so the same text encrypts differently each
            // time. The receiver takes it from the first 16 bytes.
            byte[] iv = new byte[16];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // The layout is the IV, then the cipher text. A 5-byte text pads to 16 bytes, giving
            // 32 bytes in all and 44 Base64 characters.
            byte[] out = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // AES/CBC/PKCS5Padding and MD5 are part of the Java platform, so this should not
            // happen; it is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lower-case hex of the MD5 of the UTF-8 bytes.
     */
    public static String encryptMD5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            // A 16-byte digest gives 32 hex characters.
            return Util.asHex(digest).toLowerCase();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
