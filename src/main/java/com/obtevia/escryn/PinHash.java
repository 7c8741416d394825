/*
 * Hashes numeric PINs of 6 to 12 digits with PBKDF2 and a random salt, stores the salt and the
 * hash in hex joined by a colon, and checks a PIN against such a string. create and verify both go
 * through derive, so they always use the same iteration count and key length.
 */
package com.obtevia.escryn;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * PBKDF2-HMAC-SHA256 con sal individual y comparación de tiempo constante.
 */
public final class PinHash {
    private PinHash() {}

    public static boolean valid(String pin) {
        return pin != null && pin.matches("[0-9]{6,12}");
    }

    public static String create(String pin) throws Exception {
        if (!valid(pin)) throw new IllegalArgumentException("PIN de 6 a 12 números");
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        // The result is 32 hex characters for the 16-byte salt, a colon, then 64 hex characters
        // for the 32-byte derived key.
        return hex(salt) + ":" + hex(derive(pin, salt));
    }

    public static boolean verify(String pin, String stored) {
        try {
            if (!valid(pin) || stored == null) return false;
            // A limit of -1 keeps empty trailing fields, so a value ending in a bare colon yields
            // two parts and then fails the length check.
            final String[] parts = stored.split(":", -1);
            if (parts.length != 2 || parts[0].length() != 32 || parts[1].length() != 64)
                return false;
            // isEqual compares every byte before returning. Malformed hex makes unhex throw
            // NumberFormatException, which the catch turns into false.
            return MessageDigest.isEqual(derive(pin, unhex(parts[0])), unhex(parts[1]));
        } catch (Exception ignored) {
            return false;
        }
    }

    private static byte[] derive(String pin, byte[] salt) throws Exception {
        // 60,000 iterations and a 256-bit key; changing either makes every previously stored hash
        // fail to verify.
        PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), salt, 60_000, 256);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(spec)
                    .getEncoded();
        } finally {
            spec.clearPassword();
        }
    }

    private static String hex(byte[] value) {
        StringBuilder result = new StringBuilder();
        // Masking with 0xff turns a negative byte such as -1 into 255, so each byte yields exactly
        // two digits, here ff.
        for (byte item : value) result.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return result.toString();
    }

    private static byte[] unhex(String value) {
        byte[] result = new byte[value.length() / 2];
        for (int i = 0; i < result.length; i++)
            result[i] = (byte) Integer.parseInt(value.substring(i * 2, i * 2 + 2), 16);
        return result;
    }
}
