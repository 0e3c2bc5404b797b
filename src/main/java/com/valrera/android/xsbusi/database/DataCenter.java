/*
 * Wraps the private shared-preferences file "xsbusi" in typed getters and setters. Each call looks
 * the file up again through XSBusi.context, so XSBusi.init must run before any of them.
 */
package com.valrera.android.xsbusi.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.valrera.android.xsbusi.XSBusi;

/**
 * The SDK's key-value store, kept in the app's shared preferences across restarts.
 */
public class DataCenter {
    private static SharedPreferences prefs() {
        return XSBusi.context.getSharedPreferences("xsbusi", Context.MODE_PRIVATE);
    }

    /**
     * Reading a key that was stored with another type throws ClassCastException instead of
     * returning defValue.
     */
    public static int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        // apply() updates the in-memory map at once and writes to disk later, so a read right
        // after sees the new value.
        prefs().edit().putInt(key, value).apply();
    }

    public static float getFloat(String key, float defValue) {
        return prefs().getFloat(key, defValue);
    }

    public static void putFloat(String key, float value) {
        prefs().edit().putFloat(key, value).apply();
    }

    public static long getLong(String key, long defValue) {
        return prefs().getLong(key, defValue);
    }

    public static void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public static String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static void remove(String key) {
        prefs().edit().remove(key).apply();
    }
}
