/*
 * Reads the CHANNEL string from the app's manifest meta-data through XSBusi.context, which must be
 * set before the call.
 */
package com.valrera.android.sdk.utils;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.valrera.android.xsbusi.XSBusi;

/**
 * The app's distribution channel, from the manifest's CHANNEL meta-data; "" when there is none.
 */
public class ChannelTools {
    public static String getChannel() {
        try {
            ApplicationInfo info = XSBusi.context.getPackageManager()
                    .getApplicationInfo(XSBusi.context.getPackageName(), PackageManager.GET_META_DATA);
            // A missing meta-data bundle, a missing key, or a value that is not a string all give
            // "".
            String channel = info.metaData != null ? info.metaData.getString("CHANNEL") : null;
            return channel != null ? channel : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
