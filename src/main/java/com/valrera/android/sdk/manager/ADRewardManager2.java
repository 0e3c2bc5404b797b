/*
 * Runs a second rewarded-video ad on its own placement ID, using the same load, show and callback
 * flow as ADRewardManager, so AdVideoHelper can compare the two by eCPM. The active listener is
 * always the one from the latest setListner call, and its isPlay flag decides whether a finished
 * load shows the ad. loadStart records the earliest pending load so that the load callback can
 * report elapsed milliseconds. Each play start triggers the next load, and a close always reports
 * a reward to the caller.
 */
package com.valrera.android.sdk.manager;

import android.app.Activity;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATAdStatusInfo;
import com.anythink.core.api.AdError;
import com.anythink.rewardvideo.api.ATRewardVideoAd;
import com.anythink.rewardvideo.api.ATRewardVideoListener;
import com.valrera.android.sdk.bean.AdData;
import com.valrera.android.sdk.utils.UnityNative;
import com.valrera.android.sdk.utils.UtilsHelper;
import com.valrera.android.xsbusi.XSAdSdk;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ADRewardManager2 implements IAdVideoService {

    /**
     * Single instance, created on the first getInstance call.
     */
    private static ADRewardManager2 adManager;
    /**
     * Built on the first load or show with the placement ID from getReward2AdId.
     */
    private ATRewardVideoAd mRewardVideoAd;
    /**
     * Start time of the load being timed, or 0 when idle; it is reset from listener callbacks.
     */
    private volatile long loadStart = 0;

    /**
     * Private, so getInstance is the only way to obtain a manager.
     */
    private ADRewardManager2() {
    }

    public static ADRewardManager2 getInstance() {
        if (adManager == null) {
            adManager = new ADRewardManager2();
        }
        return adManager;
    }

    /**
     * The first call creates the ad and starts a load under a listener without a caller. Later
     * calls load only if nothing is ready, so a loaded ad stays available for showing.
     */
    public void loadRewardAd(Activity context, final AdData adData) {
        if (mRewardVideoAd == null) {
            mRewardVideoAd = new ATRewardVideoAd(context, AdID.getReward2AdId());
            setListner(false, adData, null);
            loadRewardAd();
            onAdLoadStart();
        } else if (!mRewardVideoAd.isAdReady()) {
            loadRewardAd();
            onAdLoadStart();
        }

    }

    private void loadRewardAd() {
        // The token combines phone ID, time, the type "Reward2" and a UUID, so no two loads share
        // one; it travels as local extras with the user ID.
        String userCustomData = UtilsHelper.md5(UnityNative.getPhoneID() + System.currentTimeMillis() + getVideoType()
                + UUID.randomUUID().toString());
        Map<String, Object> extra = new HashMap<>();
        extra.put("user_id", UnityNative.getPhoneID());
        extra.put("user_custom_data", userCustomData);
        mRewardVideoAd.setLocalExtra(extra);
        mRewardVideoAd.load();
    }


    /**
     * A later load doesn't move an earlier start: starts at 200 and 900 with a load at 1400 report
     * 1200.
     */
    private synchronized void onAdLoadStart() {
        if (this.loadStart == 0) {
            this.loadStart = System.currentTimeMillis();
        }
    }

    /**
     * Every call swaps in a new listener bound to these arguments; only the latest one receives
     * callbacks.
     */
    private void setListner(final boolean isPlay, final AdData adData, final XSAdSdk.OnAdShowListner listner) {
        mRewardVideoAd.setAdListener(new ATRewardVideoListener() {

            @Override
            public void onRewardedVideoAdLoaded() {
                // The load was requested by a show; showRewardedVideo now sees the ad ready and
                // swaps in an isPlay false listener before showing.
                if (isPlay && AdVideoHelper.mainActivity.get() != null) {
                    showRewardedVideo(AdVideoHelper.mainActivity.get(), adData, listner);
                }
                // Reports the placement ID and the milliseconds since the earliest timed load.
                UnityNative.OnEvent("ADLOAD_REWARD_TIME:" + AdID.getReward2AdId() + ":" + (System.currentTimeMillis() - loadStart));
                ADRewardManager2.this.loadStart = 0;
            }

            @Override
            public void onRewardedVideoAdFailed(AdError adError) {
                if (listner != null) {
                    listner.error(adError.getCode(), adData);
                }
                // Other error codes leave loadStart set, so the next success includes the time
                // spent on failed attempts.
                if (XSAdSdk.isMindError(adError.getCode())) {
                    ADRewardManager2.this.loadStart = 0;
                }
            }

            @Override
            public void onRewardedVideoAdPlayStart(ATAdInfo adInfo) {
                if (adInfo != null) {
                    // Adds the played ad's eCPM to the stored statistics.
                    AdVideoHelper.getInstance().onVideoPlay(adInfo.getEcpm());
                }
                // Preload the next ad as soon as this one starts playing
                loadRewardAd();
                // Times the preload just started.
                ADRewardManager2.this.onAdLoadStart();
                if (listner != null) {
                    if (adInfo != null) {
                        // adData must be non-null whenever a caller listener is set, since it is
                        // written here.
                        adData.setAdSourceId(adInfo.getAdsourceId());
                        ActiveHelper.onActive(adInfo.getAdsourceId(), adInfo.getRewardUserCustomData(), adInfo.getNetworkFirmId(), adInfo.getNetworkPlacementId());
                    }
                    listner.startPlay(adData);
                }
            }

            @Override
            public void onRewardedVideoAdPlayEnd(ATAdInfo adInfo) {

            }

            @Override
            public void onRewardedVideoAdPlayFailed(AdError adError, ATAdInfo adInfo) {
                if (listner != null) {
                    listner.error(adError.getCode(), adData);
                }
            }

            @Override
            public void onRewardedVideoAdClosed(ATAdInfo adInfo) {
                if (listner != null) {
                    // Reward is reported as true on every close, whether or not the video was
                    // watched to the end.
                    listner.reward(true, adData);
                    if (adInfo != null) {
                        ActiveHelper.onReward(adInfo.getAdsourceId(), adInfo.getRewardUserCustomData(), adInfo.getNetworkFirmId(), adInfo.getNetworkPlacementId());
                    }
                }
            }

            @Override
            public void onRewardedVideoAdPlayClicked(ATAdInfo adInfo) {

            }

            @Override
            public void onReward(ATAdInfo aTAdInfo) {

            }
        });
    }

    /**
     * A ready ad plays at once under the new listener; otherwise a load starts and the listener
     * shows the ad when it completes.
     */
    public void showRewardedVideo(final Activity activity, final AdData adData, XSAdSdk.OnAdShowListner showListner) {
        if (mRewardVideoAd == null) {
            mRewardVideoAd = new ATRewardVideoAd(activity, AdID.getReward2AdId());
        }
        if (mRewardVideoAd.isAdReady()) {
            setListner(false, adData, showListner);
            mRewardVideoAd.show(activity);

        } else {
            setListner(true, adData, showListner);
            loadRewardAd();
            onAdLoadStart();
        }
    }

    @Override
    public void showVideo(Activity activity, AdData adData, XSAdSdk.OnAdShowListner showListner) {
        showRewardedVideo(activity, adData, showListner);
    }

    @Override
    public ATAdStatusInfo checkAdStatus() {
        // Returns null before the ad is created, which AdVideoHelper treats as not ready.
        if (mRewardVideoAd != null) {
            return mRewardVideoAd.checkAdStatus();
        }
        return null;
    }

    @Override
    public void clearPlay() {
        // Binds a listener with null data and caller, so a pending deferred show and earlier
        // callers stop receiving events.
        setListner(false, null, null);
    }


    @Override
    public void preLoad() {
        // Skipped until the ad object exists; otherwise any caller is detached before reloading.
        if (mRewardVideoAd != null) {
            clearPlay();
            loadRewardAd();
            onAdLoadStart();
        }
    }

    @Override
    public String getVideoType() {
        // Mixed into the custom-data hash to keep these tokens distinct from ADRewardManager's.
        return "Reward2";
    }
}
