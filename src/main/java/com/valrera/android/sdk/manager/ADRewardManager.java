/*
 * Loads and shows one rewarded-video ad for the REWARD_VIDEO placement, and reports load time,
 * play start, errors and closing to a caller's show listener. Only one listener is active on the
 * ad at a time, because every setListner call replaces the previous one, so the AdData and show
 * listener that receive callbacks are those of the last call. loadStart holds the time of the
 * earliest load since the last reset, and a load success reports the time elapsed from it. Calling
 * showRewardedVideo when no ad is ready installs a listener that shows the ad once it loads, using
 * the activity in AdVideoHelper.mainActivity. Every play start immediately begins loading the next
 * ad.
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

public class ADRewardManager implements IAdVideoService {

    /**
     * Lazily created instance returned by getInstance.
     */
    private static ADRewardManager adManager;
    /**
     * Created on the first load or show and reused afterwards, so later listeners replace earlier
     * ones on this same object.
     */
    private ATRewardVideoAd mRewardVideoAd;
    /**
     * Time in milliseconds of the load being timed, or 0 when none is being timed; it is set in
     * onAdLoadStart and reset from listener callbacks.
     */
    private volatile long loadStart = 0;

    public static ADRewardManager getInstance() {
        if (adManager == null) {
            adManager = new ADRewardManager();
        }
        return adManager;
    }

    /**
     * The first call creates the ad, installs a listener with no show listener (so load failures
     * reach no caller) and starts a load. Later calls reload only when no ad is ready, so a ready
     * ad is never discarded; adData may be null, as AdVideoHelper passes.
     */
    public void loadRewardAd(Activity context, final AdData adData) {
        if (mRewardVideoAd == null) {
            mRewardVideoAd = new ATRewardVideoAd(context, AdID.getAdID(AdID.REWARD_VIDEO));
            setListner(false, adData, null);
            loadRewardAd();
            onAdLoadStart();
        } else if (!mRewardVideoAd.isAdReady()) {
            loadRewardAd();
            onAdLoadStart();
        }

    }

    private void loadRewardAd() {
        // Hashes phone ID, current time, video type and a random UUID into a token that differs
        // per load; the callbacks read it back via getRewardUserCustomData for ActiveHelper.
        String userCustomData = UtilsHelper.md5(UnityNative.getPhoneID() + System.currentTimeMillis() + getVideoType()
                + UUID.randomUUID().toString());
        Map<String, Object> extra = new HashMap<>();
        extra.put("user_id", UnityNative.getPhoneID());
        extra.put("user_custom_data", userCustomData);
        mRewardVideoAd.setLocalExtra(extra);
        mRewardVideoAd.load();
    }


    /**
     * Keeps the earliest start since the last reset: loads at 1000 and 1500 followed by a success
     * at 2200 report 1200.
     */
    private synchronized void onAdLoadStart() {
        if (this.loadStart == 0) {
            this.loadStart = System.currentTimeMillis();
        }
    }

    /**
     * isPlay chooses whether a load success shows the ad at once; adData and listner are captured
     * by the new anonymous listener.
     */
    private void setListner(final boolean isPlay, final AdData adData, final XSAdSdk.OnAdShowListner listner) {
        mRewardVideoAd.setAdListener(new ATRewardVideoListener() {

            @Override
            public void onRewardedVideoAdLoaded() {
                // Deferred show: showRewardedVideo finds the ad ready now and installs a listener
                // with isPlay false, so the next load does not show again.
                if (isPlay && AdVideoHelper.mainActivity.get() != null) {
                    showRewardedVideo(AdVideoHelper.mainActivity.get(), adData, listner);
                }
                UnityNative.OnEvent("ADLOAD_REWARD_TIME:" + AdID.getAdID(AdID.REWARD_VIDEO) + ":" + (System.currentTimeMillis() - loadStart));
                // Reset after reporting, so the next load is timed from its own start.
                ADRewardManager.this.loadStart = 0;
            }

            @Override
            public void onRewardedVideoAdFailed(AdError adError) {
                if (listner != null) {
                    listner.error(adError.getCode(), adData);
                }
                // Only errors accepted by XSAdSdk.isMindError reset the timer; after other
                // failures a retry is still measured from the first attempt.
                if (XSAdSdk.isMindError(adError.getCode())) {
                    ADRewardManager.this.loadStart = 0;
                }
            }

            @Override
            public void onRewardedVideoAdPlayStart(ATAdInfo adInfo) {
                if (adInfo != null) {
                    // Adds this play's eCPM to the lifetime and daily averages.
                    AdVideoHelper.getInstance().onVideoPlay(adInfo.getEcpm());
                }
                // Preload the next ad as soon as this one starts playing
                loadRewardAd();
                // Starts timing the preload just begun above.
                ADRewardManager.this.onAdLoadStart();
                if (listner != null) {
                    if (adInfo != null) {
                        // Runs only when a caller listener is set; adData is then expected to be
                        // non-null.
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
                    // Closing reports reward true to the listener every time, since onReward does
                    // nothing here.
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
     * A ready ad is shown under the new listener; otherwise that listener waits for the load and
     * shows the ad itself.
     */
    public void showRewardedVideo(final Activity activity, final AdData adData, XSAdSdk.OnAdShowListner showListner) {
        if (mRewardVideoAd == null) {
            mRewardVideoAd = new ATRewardVideoAd(activity, AdID.getAdID(AdID.REWARD_VIDEO));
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
        // Null until the ad exists; AdVideoHelper scores null as eCPM 0 and does not preload.
        if (mRewardVideoAd != null) {
            return mRewardVideoAd.checkAdStatus();
        }
        return null;
    }

    @Override
    public void clearPlay() {
        // Replaces the listener with one holding no data or caller, which cancels a pending
        // deferred show and detaches the previous caller.
        setListner(false, null, null);
    }


    @Override
    public void preLoad() {
        // Does nothing before the ad exists; otherwise detaches any caller and starts a fresh
        // load.
        if (mRewardVideoAd != null) {
            clearPlay();
            loadRewardAd();
            onAdLoadStart();
        }
    }

    @Override
    public String getVideoType() {
        // Mixed into the custom-data hash, so tokens differ from those of ADRewardManager2.
        return "Reward1";
    }
}
