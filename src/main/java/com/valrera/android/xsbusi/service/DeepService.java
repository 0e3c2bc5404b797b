/*
 * Decides whether to fire a tracking key event for one of three deep-conversion modes (level, CPM
 * or ARPU), picked by the deepmode of a config fetched from gate/num/v3. Each public onKey method
 * first checks that the config's deepmode matches, logs the raw value through UnityNative.OnEvent,
 * and stops if TrackingIOHelper.needReport() is false. It then either refetches the config,
 * replacing the shared config field, and checks the thresholds in the callback, or checks against
 * the config already held. The expired flag feeds the isExpired override that the base class
 * reads.
 */
package com.valrera.android.xsbusi.service;

import android.text.TextUtils;

import com.valrera.android.sdk.manager.TrackingIOHelper;
import com.valrera.android.sdk.utils.ChannelTools;
import com.valrera.android.sdk.utils.UnityNative;
import com.valrera.android.xsbusi.module.DeepConfig;
import com.valrera.android.xsbusi.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DeepService extends BaseService<DeepConfig>{

    /**
     * Starts true and is cleared only after a successful config update, so until then isExpired
     * depends on TrackingIOHelper.needReport() alone.
     */
    private boolean expired = true;

    /**
     * Values of config.data.deepmode; getDeepMode falls back to DEEP_MODE_NONE, and no onKey
     * method acts on that mode.
     */
    public static final String DEEP_MODE_NONE = "0";
    public static final String DEEP_MODE_LEVEL = "1";
    public static final String DEEP_MODE_CPM = "2";
    public static final String DEEP_MODE_ARPU = "3";

    @Override
    protected boolean isExpired() {
        // Once reporting is no longer needed this returns false, even if no config was ever
        // fetched.
        return TrackingIOHelper.needReport() && expired;
    }

    @Override
    protected void onUpdateConfigSuccess() {
        super.onUpdateConfigSuccess();
        expired = false;
    }

    /**
     * Gives ctime an eight-digit yyyyMMdd form before it is turned into an int.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

    public String getDeepMode(){
        // A null config, null data or empty deepmode all yield "0", so any other mode means
        // config.data is non-null for the callers' next lines.
        boolean useDefault = config==null || config.data==null || TextUtils.isEmpty(config.data.deepmode);
        return useDefault?DEEP_MODE_NONE:config.data.deepmode;
    }

    @Override
    protected Map<String, Object> getRequestParams() {
        // gateNumber is sent empty by default; onKeyLevel replaces it with the level, while the
        // CPM and ARPU paths put the empty value again.
        Map<String,Object> map = new HashMap<>();
        map.put("gateNumber","");
        map.put("channel",ChannelTools.getChannel());
        map.put("version",1);
        map.put("ctime",getActiveDate());//int
        return map;
    }

    @Override
    protected String getRequestAction() {
        return "gate/num/v3";
    }

    private int getActiveDate(){
        // getActiveTime is read by Date as epoch milliseconds, formatted as yyyyMMdd and passed to
        // Utils.getIntValue, giving that day's eight digits as one number.
        return Utils.getIntValue(sdf.format(new Date(UnityNative.getActiveTime())));
    }

    /**
     * Takes a running count and a CPM value; on even counts the threshold check waits for a config
     * refetch, and on odd counts it uses the config already held.
     */
    public void onKeyCPM(final int count, final float cpm) {
        if (!getDeepMode().equals(DEEP_MODE_CPM))
            return;

        // An ltv0 of 0 or an empty cpm threshold means the CPM rule is not set up, so nothing is
        // logged or reported.
        if (config.data.ltv0 == 0 || TextUtils.isEmpty(config.data.cpm)){
            return;
        }
        // For count 3 and cpm 1.5 the logged event is DEEP_CPM:3_1.5; it is sent even when
        // reporting is no longer needed.
        UnityNative.OnEvent("DEEP_CPM:"+count+"_"+cpm);
        if (!TrackingIOHelper.needReport())
            return;

        // refresh the config on every second call before checking
        if (count%2==0){
            Map<String,Object> map = getRequestParams();
            map.put("gateNumber","");
            postRequest(getRequestAction(), map, new RequestHandler<DeepConfig>() {
                @Override
                public void onPostRequestSuccess(String action, DeepConfig body, String json) {
                    // The response replaces the config wholesale, so checkCPMReport may now find no
                    // data, and then reports nothing.
                    config = body;
                    restoreConfig();
                    checkCPMReport(count,cpm);
                }

                // On failure or server error the config held before the request stays in place and
                // is checked as is.
                @Override
                public void onPostRequestFail(String action, int code, String msg) {
                    checkCPMReport(count,cpm);
                }

                @Override
                public void onPostRequestServerError(String action, String code, String msg) {
                    checkCPMReport(count,cpm);
                }
            });
        }else{
            checkCPMReport(count,cpm);
        }

    }

    /**
     * Follows the same steps as onKeyCPM but uses arpu_ltv and the arpu threshold, and logs
     * DEEP_ARPU:count_arpu.
     */
    public void onKeyARPU(final int count, final float arpu) {
        if (!getDeepMode().equals(DEEP_MODE_ARPU))
            return;

        if (config.data.arpu_ltv == 0 || TextUtils.isEmpty(config.data.arpu)){
            return;
        }

        UnityNative.OnEvent("DEEP_ARPU:"+count+"_"+arpu);
        if (!TrackingIOHelper.needReport())
            return;

        // Count 4 triggers a refetch before checking; count 5 checks at once.
        if (count%2==0){
            Map<String,Object> map = getRequestParams();
            map.put("gateNumber","");
            postRequest(getRequestAction(), map, new RequestHandler<DeepConfig>() {
                @Override
                public void onPostRequestSuccess(String action, DeepConfig body, String json) {
                    config = body;
                    restoreConfig();
                    checkARPUReport(count,arpu);
                }

                @Override
                public void onPostRequestFail(String action, int code, String msg) {
                    checkARPUReport(count,arpu);
                }

                @Override
                public void onPostRequestServerError(String action, String code, String msg) {
                    checkARPUReport(count,arpu);
                }
            });
        }else{
            checkARPUReport(count,arpu);
        }
    }

    /**
     * Both limits must be met: with arpu_ltv 5 and arpu "2.0", count 6 at 2.5 reports key event 6,
     * while count 4, or arpu 1.8, reports nothing. The null checks cover a refetch that returned
     * no data.
     */
    private void checkARPUReport(int count, float arpu) {
        if (config == null || config.data == null)
            return;
        int ltv = config.data.arpu_ltv;
        float minArpu = Utils.getFloatValue(config.data.arpu);
        if (count>=ltv && arpu>= minArpu){
            TrackingIOHelper.reportKeyEvent(count);
        }
    }

    /**
     * Same rule as checkARPUReport, with ltv0 and cpm as the limits; the reported key event
     * carries the count, not the CPM.
     */
    private void checkCPMReport(int count, float cpm) {
        if (config == null || config.data == null)
            return;
        int ltv0 = config.data.ltv0;
        float minCpm = Utils.getFloatValue(config.data.cpm);
        if (count>=ltv0 && cpm>= minCpm){
            TrackingIOHelper.reportKeyEvent(count);
        }
    }

    /**
     * Unlike the CPM and ARPU paths, every level call posts the level as gateNumber and checks
     * only in the callback, so each report waits on a request.
     */
    public void onKeyLevel(final int level) {
        if (!getDeepMode().equals(DEEP_MODE_LEVEL))
            return;

        UnityNative.OnEvent("DEEP_LEVEL:"+level);
        if (!TrackingIOHelper.needReport())
            return;

        Map<String,Object> map = getRequestParams();
        map.put("gateNumber",level);
        postRequest(getRequestAction(), map, new RequestHandler<DeepConfig>() {
            @Override
            public void onPostRequestSuccess(String action, DeepConfig body, String json) {
                config = body;
                restoreConfig();
                checkLevelReport(level);
            }

            @Override
            public void onPostRequestFail(String action, int code, String msg) {
                checkLevelReport(level);
            }

            @Override
            public void onPostRequestServerError(String action, String code, String msg) {
                checkLevelReport(level);
            }
        });

    }

    /**
     * Runs synchronized on the service. A level threshold of 0 means unset and reports nothing;
     * with threshold 10, level 12 reports 12 and level 9 reports nothing.
     */
    private synchronized void checkLevelReport(int level) {
        if (config==null || config.data==null || config.data.level==0) {
            return;
        }
        if(level >= config.data.level) {
            TrackingIOHelper.reportKeyEvent(level);
        }
    }

}
