/*
 * Checks whether the active network is fast: Wi-Fi always counts, and a cellular network counts
 * only on the LTE or NR subtype.
 */
package com.valrera.android.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetworkUtil {
    /**
     * True on a connected Wi-Fi, LTE or 5G network.
     */
    public static boolean checkHighNet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network, or one that is not yet connected, counts as not fast.
        if (info == null || !info.isConnected()) {
            return false;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
        }
        // 3G, 2G and every other subtype give false, as do other network types such as Ethernet.
        return info.getSubtype() == TelephonyManager.NETWORK_TYPE_LTE || info.getSubtype() == TelephonyManager.NETWORK_TYPE_NR;
    }
}
