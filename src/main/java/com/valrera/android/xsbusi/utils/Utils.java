/*
 * Converts dp to pixels and parses numbers leniently: surrounding spaces are trimmed, and null,
 * malformed or out-of-range text reads as 0.
 */
package com.valrera.android.xsbusi.utils;

import android.content.Context;

/**
 * Unit conversion and lenient number parsing: text that is not a number reads as 0.
 */
public class Utils {
    /**
     * At density 2.0, 16 dp gives 32 px.
     */
    public static float dip2px(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * "12.7" and "3000000000" both give 0, because neither fits parseInt; a null value throws
     * inside the try and also gives 0.
     */
    public static int getIntValue(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static long getLongValue(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static float getFloatValue(String value) {
        try {
            return Float.parseFloat(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
