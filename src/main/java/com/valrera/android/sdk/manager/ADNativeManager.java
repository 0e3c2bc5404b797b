package com.valrera.android.sdk.manager;

import android.app.Activity;

import com.anythink.nativead.api.ATNative;
import com.anythink.nativead.api.NativeAd;
import com.valrera.android.sdk.bean.AdData;

/**
 * Keeps one native ad loaded for the popups; taking it loads the next.
 */
public class ADNativeManager {
    /**
     * Height in pixels that a native ad takes in a popup.
     */
    public static final int NATIVE_AD_HEIGHT = 480;
    private static ADNativeManager adManager;
    private ATNative atNative;

    public static ADNativeManager getInstance() {
        if (adManager == null) {
            adManager = new ADNativeManager();
        }
        return adManager;
    }

    /**
     * The native object is made once, with the first activity; every call sends a new request.
     */
    public void loadRewardAd(Activity activity, AdData adData) {
        if (atNative == null) {
            atNative = new ATNative(activity, AdID.getAdID(AdID.NATIVE_AD));
        }
        atNative.makeAdRequest();
    }

    /**
     * The loaded ad, or null when none is ready; either way the next one is requested.
     */
    public NativeAd getNativeAd(Activity activity, int source) {
        // Also creates the native object on the first call, so atNative is never null on the next
        // line.
        loadRewardAd(activity, null);
        return atNative.getNativeAd();
    }
}
