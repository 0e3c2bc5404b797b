/*
 * Hashes text to lowercase hex: md5 and Panda's SHA-256 both go through digest.
 */
package com.valrera.android.sdk.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class UtilsHelper {
    public static String md5(String text) {
        return digest("MD5", text);
    }

    /**
     * Hex digest of the text's UTF-8 bytes.
     */
    static String digest(String algorithm, String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8))) {
                // Each byte becomes two hex digits. A negative byte is formatted unsigned, so -1
                // gives "ff".
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // An unknown algorithm name is rethrown as an unchecked exception.
            throw new IllegalStateException(e);
        }
    }
}
