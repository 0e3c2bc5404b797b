/*
 * Keeps one full-screen ad per manager and reuses it across requests. loadRewardAd loads it with a
 * listener that never plays. showVideo plays it at once when it is ready, or loads it with a
 * listener that plays on load. Each setListner call replaces the last listener, so only the latest
 * AdData and OnAdShowListner get callbacks.
 */
package com.valrera.android.sdk.manager;

import android.app.Activity;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATAdStatusInfo;
import com.anythink.core.api.AdError;
import com.anythink.interstitial.api.ATInterstitial;
import com.anythink.interstitial.api.ATInterstitialListener;
import com.valrera.android.sdk.bean.AdData;
import com.valrera.android.xsbusi.XSAdSdk;

/**
 * Singleton wrapper around the full-screen video slot, in the shape of ADRewardManager: the latest
 * caller's listener gets the callbacks, and a show before the ad is ready plays once it loads.
 */
public class ADFullManager implements IAdVideoService {

    private static ADFullManager adManager;
    private ATInterstitial mInterstitialAd;

    public static ADFullManager getInstance() {
        if (adManager == null) {
            adManager = new ADFullManager();
        }
        return adManager;
    }

    protected String getPlacementId() {
        return AdID.getAdID(AdID.FULL_VIDEO);
    }

    public void loadRewardAd(Activity context, final AdData adData) {
        // The first call creates the ad with a listener that does not play. Later calls reload
        // only when no ad is ready and leave the current listener in place.
        if (mInterstitialAd == null) {
            mInterstitialAd = new ATInterstitial(context, getPlacementId());
            setListner(false, adData, null);
            mInterstitialAd.load();
        } else if (!mInterstitialAd.isAdReady()) {
            mInterstitialAd.load();
        }
    }

    private void setListner(final boolean isPlay, final AdData adData, final XSAdSdk.OnAdShowListner listner) {
        mInterstitialAd.setAdListener(new ATInterstitialListener() {
            @Override
            public void onInterstitialAdLoaded() {
                // A play-on-load goes to AdVideoHelper's main activity, not to the activity that
                // asked; if that reference is empty, the loaded ad waits for a later show.
                if (isPlay && AdVideoHelper.mainActivity.get() != null) {
                    showVideo(AdVideoHelper.mainActivity.get(), adData, listner);
                }
            }

            @Override
            public void onInterstitialAdLoadFail(AdError adError) {
                if (listner != null) {
                    listner.error(adError.getCode(), adData);
                }
            }

            @Override
            public void onInterstitialAdShow(ATAdInfo adInfo) {
                // The next ad starts loading as soon as this one is shown.
                AdVideoHelper.getInstance().onVideoPlay(adInfo.getEcpm());
                mInterstitialAd.load();
                if (listner != null) {
                    // The source id that played is written into the caller's AdData before
                    // startPlay receives it.
                    adData.setAdSourceId(adInfo.getAdsourceId());
                    listner.startPlay(adData);
                }
            }

            @Override
            public void onInterstitialAdClose(ATAdInfo adInfo) {
                if (listner != null) {
                    // A close is reported as a reward with true; no other callback here grants the
                    // reward.
                    listner.reward(true, adData);
                }
            }

            @Override
            public void onInterstitialAdVideoError(AdError adError) {
                if (listner != null) {
                    listner.error(adError.getCode(), adData);
                }
            }
        });
    }

    @Override
    public void showVideo(Activity activity, AdData adData, XSAdSdk.OnAdShowListner showListner) {
        if (mInterstitialAd == null) {
            mInterstitialAd = new ATInterstitial(activity, getPlacementId());
        }
        // A ready ad is shown now with a listener that does not play. An ad that is not ready
        // reloads with isPlay true, so onInterstitialAdLoaded calls showVideo again, and this time
        // it finds the ad ready.
        if (mInterstitialAd.isAdReady()) {
            setListner(false, adData, showListner);
            mInterstitialAd.show(activity);
        } else {
            setListner(true, adData, showListner);
            mInterstitialAd.load();
        }
    }

    @Override
    public ATAdStatusInfo checkAdStatus() {
        if (mInterstitialAd != null) {
            return mInterstitialAd.checkAdStatus();
        }
        return null;
    }

    @Override
    public void clearPlay() {
        // Installs a listener with no AdData and no caller listener. A waiting play-on-load is
        // dropped, and later callbacks reach no caller.
        setListner(false, null, null);
    }

    @Override
    public void preLoad() {
        // Does nothing before the ad exists. Otherwise it drops any waiting request first, so the
        // fresh load does not play by itself.
        if (mInterstitialAd != null) {
            clearPlay();
            mInterstitialAd.load();
        }
    }

    @Override
    public String getVideoType() {
        return "Full";
    }
}
