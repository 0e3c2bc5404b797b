package com.valrera.android.sdk.manager;

import com.valrera.android.sdk.utils.UnityNative;

/**
 * Tells the game that a rewarded video started (the user is active) and that it rewarded.
 */
public class ActiveHelper {
    public static void onActive(String adSourceId, String customData, int networkFirmId, String networkPlacementId) {
        // Fields are joined with colons, so a value containing a colon shifts the fields the game
        // reads.
        UnityNative.OnEvent("AD_ACTIVE:" + adSourceId + ":" + customData + ":" + networkFirmId + ":" + networkPlacementId);
    }

    public static void onReward(String adSourceId, String customData, int networkFirmId, String networkPlacementId) {
        UnityNative.OnEvent("AD_REWARD:" + adSourceId + ":" + customData + ":" + networkFirmId + ":" + networkPlacementId);
    }
}
