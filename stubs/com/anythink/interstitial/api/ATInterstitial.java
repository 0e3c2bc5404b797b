package com.anythink.interstitial.api;

import android.app.Activity;
import android.content.Context;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATBaseAd;
import com.anythink.core.api.AdError;

/**
 * Stand-in for the AnyThink ad network's interstitial and full-screen video: a show plays and
 * closes. A null listener drops the callbacks.
 */
public class ATInterstitial extends ATBaseAd {
    private ATInterstitialListener listener;

    public ATInterstitial(Context context, String placementId) {
        super(placementId);
    }

    public void setAdListener(ATInterstitialListener listener) {
        this.listener = listener;
    }

    /**
     * The activity is ignored and the ad plays at once with no screen, whereas the AnyThink SDK
     * shows it full-screen over that activity.
     */
    public void show(Activity activity) {
        play();
    }

    @Override
    protected void onLoaded() {
        if (listener != null) {
            listener.onInterstitialAdLoaded();
        }
    }

    @Override
    protected void onLoadFailed(AdError error) {
        if (listener != null) {
            listener.onInterstitialAdLoadFail(error);
        }
    }

    @Override
    protected void onPlayFailed(AdError error, ATAdInfo info) {
        if (listener != null) {
            listener.onInterstitialAdVideoError(error);
        }
    }

    @Override
    protected void onPlayed(ATAdInfo info) {
        if (listener != null) {
            listener.onInterstitialAdShow(info);
            listener.onInterstitialAdClose(info);
        }
    }
}
