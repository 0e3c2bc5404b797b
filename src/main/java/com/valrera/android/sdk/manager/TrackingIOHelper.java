/*
 * Sends a one-time key event. needReport reads a stored flag and checks that the time since
 * UnityNative's active time is within the configured deep hours. reportKeyEvent sets the flag and
 * then sends KEY_EVENT with the value to the game.
 */
package com.valrera.android.sdk.manager;

import com.valrera.android.sdk.utils.UnityNative;
import com.valrera.android.xsbusi.ServiceManager;
import com.valrera.android.xsbusi.database.DataCenter;
import com.valrera.android.xsbusi.service.InitConfigService;
import com.valrera.android.xsbusi.service.TimeService;

/**
 * The deep-conversion key event: reported once, and only within the deep-mode hours after the
 * app's first run.
 */
public class TrackingIOHelper {
    private static final String KEY_REPORTED = "TRACKING_KEY_REPORTED";

    public static boolean needReport() {
        if (DataCenter.getInt(KEY_REPORTED, 0) == 1) {
            return false;
        }
        // Hours are turned into milliseconds: 24 deep hours give 86,400,000 ms. The long literal
        // makes the product long, so it does not overflow int.
        long window = ServiceManager.getService(InitConfigService.class).getDeepHours() * 3600000L;
        return ServiceManager.getService(TimeService.class).getCurrentTime() - UnityNative.getActiveTime() < window;
    }

    public static void reportKeyEvent(int value) {
        if (!needReport()) {
            return;
        }
        // The flag is stored before the event is sent, so every later call returns early.
        DataCenter.putInt(KEY_REPORTED, 1);
        UnityNative.OnEvent("KEY_EVENT:" + value);
    }
}
