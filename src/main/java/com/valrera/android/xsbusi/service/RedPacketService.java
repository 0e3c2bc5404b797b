/*
 * After a one-second delay on the main thread, shows an interstitial tagged with the reward's
 * source on the game's main activity, if that activity still exists. The ad goes straight to
 * ADInterstitialManager, so XSAdSdk.showAd's cool-down check is not applied and its last-close
 * time is not updated.
 */
package com.valrera.android.xsbusi.service;

import android.os.Handler;
import android.os.Looper;

import com.valrera.android.sdk.bean.AdData;
import com.valrera.android.sdk.manager.ADInterstitialManager;
import com.valrera.android.sdk.manager.AdVideoHelper;

/**
 * Shows the interstitial that may follow a red-packet reward.
 */
public class RedPacketService {
    /**
     * Delay in milliseconds before the interstitial is asked for.
     */
    private static final int INTERSTITIAL_DELAY = 1000;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public void showIntersitialDelay(final int sourceId) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Checked when the delayed task runs rather than when it is posted, because the
                // activity may be gone by then.
                if (AdVideoHelper.mainActivity == null || AdVideoHelper.mainActivity.get() == null) {
                    return;
                }
                AdData adData = new AdData();
                adData.setType(AdVideoHelper.INTERSTITIAL);
                // For example, sourceId 3 gives the source "RewardPopup:3".
                adData.setSource("RewardPopup:" + sourceId);
                // No listener is passed, so no caller hears how the ad ended.
                ADInterstitialManager.getInstance().showVideo(AdVideoHelper.mainActivity.get(), adData, null);
            }
        }, INTERSTITIAL_DELAY);
    }
}
