/*
 * Picks which ad manager serves a request and keeps eCPM statistics. onGameStart keeps a weak
 * reference to the main activity and starts loads on every manager; getAdVideoService returns null
 * until that activity is set. For reward requests with bidding open, getAdVideoService compares
 * the eCPM of the ready ads from two reward managers and the full-video manager. Managers call
 * onVideoPlay when a play starts, which updates a lifetime count, running average and sum of eCPM
 * in DataCenter, plus a daily count and average that are cleared when the yy-MM-dd date from
 * TimeService changes.
 */
package com.valrera.android.sdk.manager;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.anythink.core.api.ATAdStatusInfo;
import com.valrera.android.sdk.bean.AdData;
import com.valrera.android.xsbusi.ServiceManager;
import com.valrera.android.xsbusi.XSAdSdk;
import com.valrera.android.xsbusi.database.DataCenter;
import com.valrera.android.xsbusi.service.DeepService;
import com.valrera.android.xsbusi.service.InitConfigService;
import com.valrera.android.xsbusi.service.TimeService;
import com.valrera.android.xsbusi.utils.XSSDKDebug;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AdVideoHelper {
    private static AdVideoHelper adVideoHelper;
    public static final String REWARD_VIDEO = "reward_video";
    public static final String FULL_VIDEO = "full_video";
    public static final String INTERSTITIAL = "interstitial";
    public static final String NATIVE_AD = "native";
    public static final String BANNER_AD = "banner";
    public static final String FAKE_FULL = "fakefull";
    /**
     * Set by onGameStart and read by getAdVideoService and by the managers' deferred shows; being
     * weak, it may return null once the activity is gone.
     */
    public static WeakReference<Activity> mainActivity;

    private final static String KEY_ECPM_COUNT = "ECPM_COUNT";
    private final static String KEY_ECPM_AVG = "ECPM_AVG";
    private final static String KEY_ECPM_ARPU = "ECPM_ARPU";

    private final static String KEY_DAILY_ECPM_COUNT = "ECPM_DAILY_COUNT";
    private final static String KEY_DAILY_DATE = "ECPM_DAILY_DATE";
    private final static String KEY_DAILY_ECPM_AVG = "ECPM_DAILY_AVG";


    /**
     * Day key for the daily statistics; only the date part is kept, so values made on the same
     * calendar day compare equal.
     */
    private final static SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd");

    public static synchronized AdVideoHelper getInstance() {
        if (adVideoHelper == null) {
            adVideoHelper = new AdVideoHelper();
        }
        return adVideoHelper;
    }


    public void onSplashReady(Activity activity) {
        // Before the game starts only the primary reward manager loads, with no AdData.
        ADRewardManager.getInstance().loadRewardAd(activity, null);
    }

    public void onGameStart(Activity activity) {
        // Must run before getAdVideoService, which returns null without a live activity.
        mainActivity = new WeakReference<>(activity);
        ADRewardManager.getInstance().loadRewardAd(activity, null);
        ADFullManager.getInstance().loadRewardAd(activity, null);
        ADRewardManager2.getInstance().loadRewardAd(activity, null);
        ADInterstitialManager.getInstance().loadRewardAd(activity, null);
        ADNativeManager.getInstance().loadRewardAd(activity, null);
        ADBannerManager.getInstance().loadBannerAd(activity);
        XSAdSdk.onGameStart();
    }


    public IAdVideoService getAdVideoService(AdData adData) {
        if (mainActivity == null || mainActivity.get() == null) {
            return null;
        }
        try {
            // A null adData throws here and falls into the catch below, which logs and returns
            // null.
            if (REWARD_VIDEO.equals(adData.getType())) {
                if (!ServiceManager.getService(InitConfigService.class).isBiddingOpen()) {
                    return ADRewardManager.getInstance();
                } else {
                    // Pick the ready service with the highest eCPM
                    IAdVideoService videoService1 = ADRewardManager.getInstance();
                    IAdVideoService videoService2 = ADRewardManager2.getInstance();
                    IAdVideoService videoService3 = ADFullManager.getInstance();

                    // Besides reading eCPM, each call preloads any service that is neither ready
                    // nor loading, so selecting also refreshes idle managers.
                    double service1Ecpm = getEcpmAndCheckService(videoService1);
                    double service2Ecpm = getEcpmAndCheckService(videoService2);
                    double service3Ecpm = getEcpmAndCheckService(videoService3);

                    // With neither reward manager ready, manager 1 is returned even if the full
                    // manager has a ready ad, e.g. 0, 0, 5 picks manager 1, which then loads and
                    // shows later.
                    if (service1Ecpm == 0 && service2Ecpm == 0) {
                        return videoService1;
                    }

                    // Ties favour the earlier service: 3, 3, 2 picks manager 1 and 2, 4, 4 picks
                    // manager 2.
                    if (service1Ecpm >= service2Ecpm && service1Ecpm >= service3Ecpm) {
                        return videoService1;
                    } else if (service2Ecpm >= service1Ecpm && service2Ecpm >= service3Ecpm) {
                        // Clearing manager 1's listener cancels any deferred show it still holds,
                        // so two ads are not shown for one request.
                        videoService1.clearPlay();
                        return videoService2;
                    } else {
                        videoService1.clearPlay();
                        return videoService3;
                    }
                }
            } else {
                // Every type other than reward video goes to the full-video manager.
                return ADFullManager.getInstance();
            }
        } catch (Exception err) {
            XSSDKDebug.onError("ERROR_GETADSERVICE:" + JSON.toJSONString(adData));
        }
        return null;
    }

    private double getEcpmAndCheckService(IAdVideoService service) {
        ATAdStatusInfo adStatusInfo = service.checkAdStatus();
        // Ready with top ad info returns that eCPM; every other case scores 0, and only an idle
        // service is preloaded.
        if (adStatusInfo != null && adStatusInfo.isReady() && adStatusInfo.getATTopAdInfo() != null) {
            return adStatusInfo.getATTopAdInfo().getEcpm();
        } else if (adStatusInfo != null && !adStatusInfo.isReady() && !adStatusInfo.isLoading()) {
            service.preLoad();
        }
        return 0;
    }

    /**
     * Synchronized so the read, update and write steps of two plays do not interleave.
     */
    public synchronized void onVideoPlay(double currentEcpm) {
        float ecpm = (float) currentEcpm;
        addNewECPM(ecpm);
        addDailyECPM(ecpm);
    }

    private void addNewECPM(float ecpm) {
        int ecpmCount = DataCenter.getInt(KEY_ECPM_COUNT, 0);
        float ecpmAVG = DataCenter.getFloat(KEY_ECPM_AVG, 0);
        float arpu = DataCenter.getFloat(KEY_ECPM_ARPU, 0);

        // Plays with eCPM 0 or below are not counted and change no stored value.
        if (ecpm > 0) {
            ecpmCount += 1;
            arpu = arpu + ecpm;
            // Running mean: an average of 2.0 over 3 plays plus an eCPM of 6 gives count 4 and
            // average (6 + 6) / 4 = 3.0; arpu is the plain sum.
            ecpmAVG = (ecpmAVG * (ecpmCount - 1) + ecpm) / ecpmCount;
            DataCenter.putInt(KEY_ECPM_COUNT, ecpmCount);
            DataCenter.putFloat(KEY_ECPM_AVG, ecpmAVG);
            DataCenter.putFloat(KEY_ECPM_ARPU, arpu);
            ServiceManager.getService(DeepService.class).onKeyCPM(ecpmCount, ecpmAVG);
            ServiceManager.getService(DeepService.class).onKeyARPU(ecpmCount, arpu);
        }
    }

    private void addDailyECPM(float ecpm) {
        // Clears the previous day's values first, so counting restarts from 0 on a new day.
        checkDailyData();
        int ecpmCount = DataCenter.getInt(KEY_DAILY_ECPM_COUNT, 0);
        float ecpmAVG = DataCenter.getFloat(KEY_DAILY_ECPM_AVG, 0);

        if (ecpm > 0) {
            ecpmCount += 1;
            ecpmAVG = (ecpmAVG * (ecpmCount - 1) + ecpm) / ecpmCount;

            DataCenter.putInt(KEY_DAILY_ECPM_COUNT, ecpmCount);
            DataCenter.putFloat(KEY_DAILY_ECPM_AVG, ecpmAVG);
            // The date is written only after a counted play, marking the day that the stored daily
            // values belong to.
            DataCenter.putString(KEY_DAILY_DATE, sdf
                    .format(new Date(ServiceManager.getService(TimeService.class).getCurrentTime())));
        }
    }

    private synchronized void checkDailyData() {
        long timeMillis = ServiceManager.getService(TimeService.class).getCurrentTime();
        String date = sdf.format(new Date(timeMillis));
        String currentDate = DataCenter.getString(KEY_DAILY_DATE, null);
        // A missing date, whether never written or removed, also differs from today, so the daily
        // values are cleared.
        if (!date.equals(currentDate)) {
            DataCenter.remove(KEY_DAILY_ECPM_COUNT);
            DataCenter.remove(KEY_DAILY_ECPM_AVG);
        }
    }

    /**
     * Checks the date first, so a stale count from an earlier day reads as 0.
     */
    public int getDailyECPMCount() {
        checkDailyData();
        return DataCenter.getInt(KEY_DAILY_ECPM_COUNT, 0);
    }

    /**
     * Returns 0 after a day change or before any counted play today.
     */
    public float getDailyECPMAVG() {
        checkDailyData();
        return DataCenter.getFloat(KEY_DAILY_ECPM_AVG, 0);
    }

    public void clearDailyVideo() {
        // Removing the date as well makes the next checkDailyData clear again until a new play is
        // counted.
        DataCenter.remove(KEY_DAILY_DATE);
        DataCenter.remove(KEY_DAILY_ECPM_COUNT);
        DataCenter.remove(KEY_DAILY_ECPM_AVG);
    }
}
