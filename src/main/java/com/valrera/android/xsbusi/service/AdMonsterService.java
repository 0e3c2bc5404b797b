/*
 * Watches each registered activity for a one-time layout change where the visible window shrinks
 * by more than 100dp, and counts each such pop-up per calendar day. onMonster drops pop-ups in
 * listed activities and repeats of the last stored record. It then compares the daily count with
 * AdVideoHelper's daily video count and eCPM average. Past the report thresholds it posts a
 * report, whose response replaces the config and clears the counts. Past the lower warning
 * thresholds it sets needWarning instead. onGameActivityResume later shows the server's tip, or
 * the warning tip, as a TipPopup on the main activity.
 */
package com.valrera.android.xsbusi.service;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.valrera.android.sdk.manager.AdVideoHelper;
import com.valrera.android.sdk.manager.TipPopup;
import com.valrera.android.sdk.utils.UnityNative;
import com.valrera.android.xsbusi.ServiceManager;
import com.valrera.android.xsbusi.database.DataCenter;
import com.valrera.android.xsbusi.module.AdMonsterConfig;
import com.valrera.android.xsbusi.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class AdMonsterService extends BaseService<AdMonsterConfig> {

    /**
     * These keys hold state in DataCenter: the last pop-up record as JSON, the day and count of
     * pop-ups, and the time of the last successful report.
     */
    private static final String KEY_LAST_MONSTER = "LAST_AD_MONSTER";
    private static final String KEY_MONSTER_DATE = "AD_MONSTER_DATE";
    private static final String KEY_MONSTER_COUNT = "AD_MONSTER_COUNT";
    private static final String KEY_MONSTER_REPORT_TIME = "AD_MONSTER_REPORT";

    /**
     * Total number of report attempts, including the first, when a report fails.
     */
    private static final int RETRY_COUNT = 3;

    private static final int KEYBOARD_VISIBLE_THRESHOLD_DP = 100;
    /**
     * Matched with startsWith against "SimpleName@hash", so "LoginActivity@1a2b" counts as listed.
     */
    private static final String[] WHITE_ACTIVITYS = new String[]{
            "DailyBonusActivity",
            "SplashActivity",
            "UnityPlayerActivity",
            "LoginActivity",
            "DownloadActivity"

    };
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd");

    /**
     * Starts true so isExpired returns true until checkConfigUpdate has run the base method once,
     * and false after that.
     */
    private boolean expired = true;
    private boolean hasShowTip;
    /**
     * Set by onMonster and cleared once the warning tip is shown. It lives only in memory, so a
     * restart loses a pending warning.
     */
    private boolean needWarning;
    private Handler mHandler;

    /**
     * new Handler() binds to the looper of the constructing thread, so this must be built on a
     * thread with a looper, normally the main thread.
     */
    public AdMonsterService(){
        mHandler = new Handler();
    }

    @Override
    protected String getRequestAction() {
        return Constant.ACTION_AD_MONSTER_CONFIG;
    }

    @Override
    protected boolean isExpired() {
        return expired;
    }

    @Override
    public void checkConfigUpdate() {
        super.checkConfigUpdate();
        // Set after the super call, so that call still sees the initial true.
        expired = false;
    }

    /**
     * Adds one listener per call. It removes itself after the first pop-up, so each registration
     * yields at most one event.
     */
    public void register(Activity activity, String lastActivityName) {
        addKeyboardListener(activity, lastActivityName);
    }

    private void addKeyboardListener(final Activity activity, final String lastActivityName) {
        try {
            final View activityRoot = activity.findViewById(android.R.id.content);
            if (activityRoot == null) {
                return;
            }

            activityRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                private final Rect rect = new Rect();
                // 100dp converted to pixels for this activity's density.
                private final int visibleThreshold = Math.round(Utils.dip2px(activity,KEYBOARD_VISIBLE_THRESHOLD_DP));
                private final long registerTime = System.currentTimeMillis();

                @Override
                public void onGlobalLayout() {
                    try {
                        activityRoot.getWindowVisibleDisplayFrame(rect);
                        // Root view height minus the visible frame height is the area covered by a
                        // soft keyboard or a similar overlay.
                        int heightDiff = activityRoot.getRootView().getHeight() - rect.height();
                        if (heightDiff > visibleThreshold) {
                            activityRoot.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            // The hash suffix makes two instances of one activity class distinct
                            // names. The time passed is the milliseconds since the listener was
                            // created.
                            onMonster(activity.getClass().getSimpleName() + "@" + Integer.toHexString(activity.hashCode()), lastActivityName,
                                    heightDiff, System.currentTimeMillis() - registerTime);
                        }
                    } catch (Exception e) {
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Skips the event when the activity is listed or it matches the previous stored record. A
     * match means it came within 2 seconds of that record, or from the same activity instance, or
     * from the activity recorded as its predecessor, or from the same non-listed predecessor.
     * Otherwise it counts the event, checks the thresholds and stores this event as the new
     * previous record.
     */
    private void onMonster(String activityName, String lastActivityName, int height, long time) {
        try {
            if (isWhiteActivity(activityName)) {
                return;
            }
            String last = DataCenter.getString(KEY_LAST_MONSTER, "");
            if (!TextUtils.isEmpty(last)) {
                JSONObject lastObj = new JSONObject(last);
                long lastTime = Utils.getLongValue(lastObj.optString("ttl"));
                if (Math.abs(System.currentTimeMillis() - lastTime) < 2000) {
                    return;
                }
                if (activityName.equals(lastObj.optString("a"))) {
                    return;
                }
                String lastLastActivityName = lastObj.optString("la");
                if (activityName.equals(lastLastActivityName)) {
                    return;
                }
                if (!isWhiteActivity(lastActivityName) && lastActivityName.equals(lastLastActivityName)) {
                    return;
                }
            }
            int count = addMonsterCount();
            int videoNum = AdVideoHelper.getInstance().getDailyECPMCount();
            float videoECPM = AdVideoHelper.getInstance().getDailyECPMAVG();
            int minVideoNum = getMonsterVideo();
            int minCPM = getMonsterCpm();
            float maxRatio = getMonsterRatio();

            boolean reported = false;

            // With the defaults of 10 videos, 400 eCPM and a 0.3 ratio, 4 pop-ups over 10 videos
            // at an average of 500 gives 0.4, so a report is sent. The videoNum check runs first
            // and the minimum is always at least 1, so the division never sees zero.
            if (videoNum >= minVideoNum && videoECPM >= minCPM
                    && (float) count / videoNum > maxRatio) {
                reportMonster(RETRY_COUNT);
                reported = true;
                UnityNative.OnEvent("REPORT_MONSTER:" + count +"_"+ videoNum + "_" + videoECPM);
            }

            // Warnings apply only when no report was made and the server gave no tip message. With
            // the defaults of 5 videos and 0.2, 2 pop-ups over 6 videos gives about 0.33, which
            // sets needWarning.
            if(!reported && TextUtils.isEmpty(getMonsterTip())){
                int warnMinCount = getWarnMonsterVideo();
                float warnMaxratio = getWarnMonsterRatio();
                if(videoNum >= warnMinCount && (float) count / videoNum > warnMaxratio){
                    needWarning = true;
                    UnityNative.OnEvent("WARNING_MONSTER:" + count +"_"+ videoNum + "_" + videoECPM);
                }
            }

            // Stored even when nothing was reported, so the next event is compared with this one.
            JSONObject param = new JSONObject();
            param.put("a", activityName);
            param.put("la", lastActivityName);
            param.put("diff", "" + height);
            param.put("t", "" + time);
            param.put("ttl", "" + System.currentTimeMillis());
            UnityNative.OnEventString("SOFT_POP", param.toString());
            DataCenter.putString(KEY_LAST_MONSTER, param.toString());
        } catch (Exception e) {
        }
    }

    /**
     * Resets the daily count and clears AdVideoHelper's daily video figures, so the ratio starts
     * again after a successful report.
     */
    private void clearMonster() {
        DataCenter.remove(KEY_MONSTER_DATE);
        DataCenter.remove(KEY_MONSTER_COUNT);
        AdVideoHelper.getInstance().clearDailyVideo();
    }

    /**
     * Does nothing while less than getReportPeriod has passed since the last successful report.
     * Math.abs also blocks while the clock reads earlier than that time. On success the response
     * becomes the new config. On failure or a server error it retries after 3 seconds while
     * retryCount-1 stays above 0. Starting from RETRY_COUNT this gives three attempts, and each
     * attempt checks the time window again.
     */
    public void  reportMonster(final int retryCount) {
        long lastReport = DataCenter.getLong(KEY_MONSTER_REPORT_TIME, 0);
        long now = ServiceManager.getService(TimeService.class).getCurrentTime();
        if(Math.abs(lastReport - now) < getReportPeriod()){
            return;
        }
        
        postRequest(Constant.ACTION_AD_MONSTER_REPORT, new HashMap<>(), new RequestHandler<AdMonsterConfig>() {
            @Override
            public void onPostRequestSuccess(String action, AdMonsterConfig data, String source) {
                config = data;
                restoreConfig();
                clearMonster();

                // Only a successful report starts a new period, so failed attempts do not block
                // later reports.
                DataCenter.putLong(KEY_MONSTER_REPORT_TIME, ServiceManager.getService(TimeService.class).getCurrentTime());
            }

            @Override
            public void onPostRequestFail(String action, int refreshId, String error) {
                if (retryCount - 1 > 0) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            reportMonster(retryCount - 1);
                        }
                    }, 3000);
                }
            }

            @Override
            public void onPostRequestServerError(String action, String retCode, String error) {
                if (retryCount - 1 > 0) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            reportMonster(retryCount - 1);
                        }
                    }, 3000);
                }
            }
        });
    }

    /**
     * Formats the TimeService time as yy-MM-dd and drops the stored count when the stored day
     * differs. The first event of a new day therefore returns 1.
     */
    private static int addMonsterCount() {
        String currentDate = sdf.format(new Date(ServiceManager.getService(TimeService.class).getCurrentTime()));
        if (!currentDate.equals(DataCenter.getString(KEY_MONSTER_DATE, null))) {
            DataCenter.remove(KEY_MONSTER_COUNT);
        }
        int newCount = DataCenter.getInt(KEY_MONSTER_COUNT, 0) + 1;
        DataCenter.putString(KEY_MONSTER_DATE, currentDate);
        DataCenter.putInt(KEY_MONSTER_COUNT, newCount);

        return newCount;
    }

    private boolean isWhiteActivity(String activityName) {
        if (TextUtils.isEmpty(activityName)) {
            return false;
        }
        for (String wActivityName : WHITE_ACTIVITYS) {
            if (activityName.startsWith(wActivityName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each getter below uses the config value only when it is positive and otherwise falls back to
     * a built-in default.
     */
    public int getMonsterVideo() {
        if (isReady() && config.data.tvTimes > 0) {
            return config.data.tvTimes;
        }
        return 10;
    }

    public int getMonsterCpm() {
        if (isReady() && config.data.initCpm > 0) {
            return config.data.initCpm;
        }
        return 400;
    }

    public float getMonsterRatio() {
        if (isReady() && config.data.percentage > 0) {
            return config.data.percentage;
        }
        return 0.3f;
    }

    public int getReportPeriod(){
        if (isReady() && config.data.reportPeriod > 0) {
            // The config value is in minutes, so 60 becomes 3,600,000 ms. The default is 23 hours,
            // or 82,800,000 ms.
            return config.data.reportPeriod * 60 * 1000;
        }
        return 23 * 60 * 60 * 1000;
    }

    public int getWarnMonsterVideo() {
        if (isReady() && config.data.warnTvTimes > 0) {
            return config.data.warnTvTimes;
        }
        return 5;
    }

    public float getWarnMonsterRatio() {
        if (isReady() && config.data.warnPercent > 0) {
            return config.data.warnPercent;
        }
        return 0.2f;
    }

    private boolean isReady(){
        return config != null && config.data !=null;
    }

    /**
     * An empty or null message turns on the warning path in onMonster and showMonsterTip.
     */
    public String getMonsterTip() {
        if (isReady()) {
            return config.data.message;
        }
        return null;
    }
    public String getWarnTip() {
        if (isReady()) {
            return config.data.warnTip;
        }
        return null;
    }

    /**
     * Waits 1.5 seconds on mHandler before trying to show a tip.
     */
    public void onGameActivityResume(final Activity activity) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showMonsterTip(activity);
            }
        },1500);
    }

    private void showMonsterTip(final Activity activity) {
        try {
            // When there is no main tip, or it was already shown, the warning tip is shown once if
            // one is pending. Both popups are added to the content view of
            // AdVideoHelper.mainActivity, not to the activity passed in, which is only checked for
            // finishing.
            if (TextUtils.isEmpty(getMonsterTip()) || hasShowTip) {
                if (!TextUtils.isEmpty(getWarnTip()) && needWarning) {
                    if (activity.isFinishing()) {
                        return;
                    }
                    needWarning = false;
                    if (AdVideoHelper.mainActivity == null || AdVideoHelper.mainActivity.get() == null) {
                        return;
                    }
                    AdVideoHelper.mainActivity.get().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            FrameLayout fl = (FrameLayout) AdVideoHelper.mainActivity.get().findViewById(android.R.id.content);
                            TipPopup tipPopup = new TipPopup(AdVideoHelper.mainActivity.get(), fl, getWarnTip());
                            fl.addView(tipPopup, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                        }
                    });
                }
                return;
            }
            if (activity.isFinishing()) {
                return;
            }
            // Marked as shown before the mainActivity check, so a missing main activity still uses
            // up this showing.
            hasShowTip = true;

            if (AdVideoHelper.mainActivity == null || AdVideoHelper.mainActivity.get() == null) {
                return;
            }
            AdVideoHelper.mainActivity.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FrameLayout fl = (FrameLayout) AdVideoHelper.mainActivity.get().findViewById(android.R.id.content);
                    TipPopup tipPopup = new TipPopup(AdVideoHelper.mainActivity.get(), fl, getMonsterTip());
                    fl.addView(tipPopup, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Lets the main tip show again on the next game activity.
     */
    public void onGameActivityDestroyed() {
        hasShowTip = false;
    }
}
