package com.valrera.android.xsbusi.utils;

import android.util.Log;

/**
 * Logs the SDK's errors.
 */
public class XSSDKDebug {
    public static void onError(String msg) {
        // Everything goes to the "XSSDK" tag at error level.
        Log.e("XSSDK", msg);
    }
}
