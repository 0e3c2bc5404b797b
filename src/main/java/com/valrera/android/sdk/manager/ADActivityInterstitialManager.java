/*
 * Each loadRewardAd call builds a new interstitial on the interstitial placement, stores it in the
 * one static field, and shows it on the given activity as soon as it loads. Load and play failures
 * only send their error codes to XSSDKDebug, and a show reports its eCPM to AdVideoHelper. Closing
 * the ad clears the field; cleanAT clears the field and also removes the listener.
 */
package com.valrera.android.sdk.manager;

import android.app.Activity;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.anythink.interstitial.api.ATInterstitial;
import com.anythink.interstitial.api.ATInterstitialListener;
import com.valrera.android.sdk.bean.AdData;
import com.valrera.android.xsbusi.utils.XSSDKDebug;

/**
 * The interstitial of an SDK page: loaded when the page opens and shown on it once loaded, unless
 * the page has closed and cleaned it.
 */
public class ADActivityInterstitialManager {
    /**
     * Shared by every call, so a new load replaces the ad stored by the one before.
     */
    private static ATInterstitial mInterstitialAd;

    public static void loadRewardAd(final Activity activity, AdData adData) {
        mInterstitialAd = new ATInterstitial(activity, AdID.getAdID(AdID.INTERSTITIAL));
        mInterstitialAd.setAdListener(new ATInterstitialListener() {
            @Override
            public void onInterstitialAdLoaded() {
                // The show is skipped when a close or cleanAT has cleared the field, or when the
                // page is finishing.
                if (mInterstitialAd != null && !activity.isFinishing()) {
                    mInterstitialAd.show(activity);
                }
            }

            @Override
            public void onInterstitialAdLoadFail(AdError adError) {
                XSSDKDebug.onError("ACTIVITY_INTERSTITIAL_LOAD:" + adError.getCode());
            }

            @Override
            public void onInterstitialAdShow(ATAdInfo adInfo) {
                AdVideoHelper.getInstance().onVideoPlay(adInfo.getEcpm());
            }

            @Override
            public void onInterstitialAdClose(ATAdInfo adInfo) {
                mInterstitialAd = null;
            }

            @Override
            public void onInterstitialAdVideoError(AdError adError) {
                XSSDKDebug.onError("ACTIVITY_INTERSTITIAL_PLAY:" + adError.getCode());
            }
        });
        mInterstitialAd.load();
    }

    public static void cleanAT() {
        if (mInterstitialAd != null) {
            mInterstitialAd.setAdListener(null);
            mInterstitialAd = null;
        }
    }
}
