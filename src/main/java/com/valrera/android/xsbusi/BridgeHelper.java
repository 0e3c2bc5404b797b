package com.valrera.android.xsbusi;

import com.unity3d.player.UnityPlayer;
import com.valrera.android.sdk.utils.UnityNative;

/**
 * Sends the SDK's callbacks to the game, as "name:json" to the game object's XSSdkCallback.
 */
public class BridgeHelper {
    private static final BridgeHelper bridge = new BridgeHelper();

    public static BridgeHelper getBridge() {
        return bridge;
    }

    public void XSSdkCallback(String name, String json) {
        // One colon joins name and json; a colon inside the name would make the two hard to split.
        UnityPlayer.UnitySendMessage(UnityNative.UNITY_OBJECT, "XSSdkCallback", name + ":" + json);
    }
}
