package com.valrera.android.sdk.utils;

/**
 * Signs a request's text: its SHA-256 digest in hex.
 */
public class Panda {
    /**
     * Lowercase hex, 64 characters for SHA-256.
     */
    public static String panda2(String text) {
        return UtilsHelper.digest("SHA-256", text);
    }
}
