package com.anythink.nativead.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.anythink.core.api.ATStandIn;

/**
 * Stand-in for the AnyThink ad network's native-ad loader: a request fills one ad on the main
 * thread unless ATStandIn holds a load error for the placement.
 */
public class ATNative {
    private final String placementId;
    private NativeAd nativeAd;

    public ATNative(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void makeAdRequest() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (ATStandIn.loadError.get(placementId) == null) {
                    nativeAd = new NativeAd(placementId);
                }
            }
        });
    }

    public NativeAd getNativeAd() {
        NativeAd ad = nativeAd;
        nativeAd = null;
        return ad;
    }
}
