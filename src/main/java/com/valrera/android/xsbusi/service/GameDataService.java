/*
 * Keeps the user's coin balance in the inherited config, a UserAccount, plus a per-day tally of
 * coins gained by source in DataCenter. Additions and withdrawals go through onAmountAdd: change
 * config.amount, call restoreConfig, then send a beans_add_sync callback through BridgeHelper with
 * the change and the new total. Callers that already have a server total (onVideoReward,
 * two-argument onWithdraw) set the balance instead of adding to it. Daily tallies live as one JSON
 * string that getGainRecord resets whenever the stored yy-MM-dd date differs from TimeService's
 * current time. RT rewards are also summed into a cache that syncUserAccount posts to the server.
 */
package com.valrera.android.xsbusi.service;

import android.text.TextUtils;

import com.valrera.android.sdk.utils.NetworkUtil;
import com.valrera.android.sdk.utils.UnityNative;
import com.valrera.android.xsbusi.BridgeHelper;
import com.valrera.android.xsbusi.ServiceManager;
import com.valrera.android.xsbusi.XSBusi;
import com.valrera.android.xsbusi.database.DataCenter;
import com.valrera.android.xsbusi.module.BaseRespBean;
import com.valrera.android.xsbusi.module.UserAccount;
import com.valrera.android.xsbusi.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 用户金币账户及当天收益记录
 */
public class GameDataService extends BaseService<UserAccount> {

    /**
     * The per-source prefix and the total key share one string: source 3 is stored in the JSON as
     * red_bean_record3, the day's total as red_bean_record, and the whole JSON is also saved in
     * DataCenter under that same name.
     */
    public static final String RED_BEANS_GAIN_RECORD_PREFIX = "red_bean_record";
    public static final String RED_BEANS_GAIN_DATE = "red_bean_date";
    public static final String RED_BEANS_GAIN_RECORD = "red_bean_record";
    private static final String TFJID = "tfjid";
    /**
     * DataCenter key for RT reward coins that syncUserAccount has not yet posted.
     */
    private static final String KEY_RT_CACHE = "RT_REWARD";
    public static final String KEY_PREFIX_RED_CLOSE = "red_close_";

    /**
     * Keyed by red_close_ plus the red cell id; static and never written to DataCenter here, so
     * counts start empty in each process.
     */
    public static Map<String,Integer> closeRecord = new HashMap<>();
    private static SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd");
    private static Map<Integer,Integer> randomCount = new HashMap<>();
    //临时记录点开视频红点奖励
    private static int redPacketReward = 0;

    /**
     * Creates an empty UserAccount when the base class has left config null, so getAmount and the
     * add methods can use config without checks.
     */
    public GameDataService() {
        if (config==null)
            config = new UserAccount();
    }

    /**
     * A non-empty time string is parsed as the starting amount; restoreConfig is called either
     * way.
     */
    public void init(String time){
        if (!TextUtils.isEmpty(time)) {
            config.amount = Utils.getIntValue(time);
        }
        restoreConfig();
    }

    @Override
    public void checkConfigUpdate() {

    }

    public int getAmount(){
        return config.amount;
    }

    /**
     * synchronized so the balance and the day's tally change together for one reward.
     */
    public synchronized void onReward(int key, int amount) {
        onAmountAdd(amount);
        addTodayGain(key,amount);
    }

    public void onWithdrawBack(int amount) {
        onAmountAdd(amount);
    }

    /**
     * Passes the negated amount, so the callback reports a negative addAmount.
     */
    public void onWithdraw(int amount) {
        onAmountAdd(-amount);
    }

    private void onAmountAdd(int amount) {
        config.amount+=amount;
        restoreConfig();
        // The balance is changed and restoreConfig called before this block, so an exception here
        // (for example a null bridge or a JSON error) is swallowed and the change stays.
        try {
            JSONObject jb = new JSONObject();
            jb.put("addAmount",amount);
            jb.put("userAmount",config.amount);
            BridgeHelper.getBridge().XSSdkCallback("beans_add_sync",jb.toString());
        }catch (Exception e){ }
    }


    /**
     * 获取红点关闭次数
     */
    public static int getRedPacketCloseCount(int redCellResId) {
        String key = KEY_PREFIX_RED_CLOSE+redCellResId;
        // Ids never set read as 0.
        return closeRecord.containsKey(key)?closeRecord.get(key):0;
    }

    public static void setRedPacketCloseCount(int redCellResId, int closeCount) {
        closeRecord.put(KEY_PREFIX_RED_CLOSE+redCellResId,closeCount);
    }

    public static void clearRedPacketCloseCount(int redCellResId){
        // Stores 0 rather than removing the key; getRedPacketCloseCount returns 0 either way.
        closeRecord.put(KEY_PREFIX_RED_CLOSE+redCellResId,0);
    }

    /**
     * 记录当天各来源获得的金币数
     * @param type 来源
     * @param amount 金币数
     */
    public static void addTodayGain(int type,int amount){
        // Any parse or storage exception drops this gain silently.
        try {
            String value = getGainRecord();
            JSONObject jb = new JSONObject(value);
            // From {}, adding 50 for source 2 gives {"red_bean_record2":50,"red_bean_record":50};
            // then 20 for source 3 adds red_bean_record3 at 20 and raises the total to 70.
            jb.put(RED_BEANS_GAIN_RECORD_PREFIX+type,
                    jb.optInt(RED_BEANS_GAIN_RECORD_PREFIX+type,0)+amount);
            jb.put(RED_BEANS_GAIN_RECORD,
                    jb.optInt(RED_BEANS_GAIN_RECORD,0)+amount);
            saveGainRecord(jb.toString());
        }catch (Exception e){ }
    }


    /**
     * 查询当天某类来源金币累计
     * @param type 来源
     * @return 累计金币数，出错时为 Integer.MAX_VALUE
     */
    public static int getTodayGain(int type){
        int result = 0;
        try {
            String value = getGainRecord();
            JSONObject jb = new JSONObject(value);
            result = jb.optInt(RED_BEANS_GAIN_RECORD_PREFIX+type,0);
        }catch (Exception e){
            result = Integer.MAX_VALUE;
        }

        return result;
    }

    /**
     * Returns the day's total across all sources and, like the typed version, Integer.MAX_VALUE if
     * reading fails.
     */
    public static int getTodayGain(){
        int result = 0;
        try {
            String value = getGainRecord();
            JSONObject jb = new JSONObject(value);
            result = jb.optInt(RED_BEANS_GAIN_RECORD,0);
        }catch (Exception e){
            result = Integer.MAX_VALUE;
        }

        return result;
    }

    /**
     * 给予任务奖励金币
     * @param amount 奖励金币数量
     */
    public void onTaskReward(int amount) {
        onAmountAdd(amount);
        try {
            JSONObject json = new JSONObject();
            json.put("code", 0);
            json.put("msg", "");
            json.put("configId", "");
            json.put("reward", amount);
            BridgeHelper.getBridge().XSSdkCallback("redpacket_got",json.toString());
        }catch (Exception e){

        }
    }

    private static String getGainRecord(){
        String current = sdf.format(new Date(ServiceManager.getService(TimeService.class).getCurrentTime()));
        String value = null;
        // On a new day or first run the old record is removed and today's date stored, leaving
        // value null, so the method returns {} and every source starts at 0.
        if (current.equals(DataCenter.getString(RED_BEANS_GAIN_DATE,null))){
            value = DataCenter.getString(RED_BEANS_GAIN_RECORD,"{}");
        }else{
            DataCenter.remove(RED_BEANS_GAIN_RECORD);
            DataCenter.putString(RED_BEANS_GAIN_DATE,current);
        }
        return TextUtils.isEmpty(value)?"{}":value;
    }

    private static void saveGainRecord(String value) {
        // Writes the date along with the record, so the saved record is tagged with the current
        // day.
        DataCenter.putString(RED_BEANS_GAIN_DATE, sdf.format(new Date(ServiceManager.getService(TimeService.class).getCurrentTime())));
        DataCenter.putString(RED_BEANS_GAIN_RECORD,value);
    }

    public static int getRandomCount(int redId) {
        // Ids never set read as 0.
        if (randomCount.get(redId) == null) {
            return 0;
        }
        return randomCount.get(redId);
    }

    public static void setRandomCount(int redId,int random) {
        randomCount.put(redId,random);
    }

    /**
     * Posts the binding only while no tfjid is stored. The id is stored only on success, so a
     * failed post is retried on the next call. The returned JSON is built whatever happens to the
     * binding and is empty only if building it throws.
     */
    public String bindUserInfo(final String tfjid) {
        try {
            String id = DataCenter.getString(TFJID,"");
            if (TextUtils.isEmpty(id)){

               final Map<String,Object> map = new HashMap<>();
                map.put("deviceId", UnityNative.getTdid());
                map.put("tfjId", tfjid);
                postRequest("tfj/user", map, new RequestHandler<BaseRespBean>() {
                    @Override
                    public void onPostRequestSuccess(String action, BaseRespBean body, String json) {
                        DataCenter.putString(TFJID,tfjid);
                    }

                    @Override
                    public void onPostRequestFail(String action, int code, String msg) {

                    }

                    @Override
                    public void onPostRequestServerError(String action, String code, String msg) {

                    }
                });

            }
        }catch (Exception e){

        }
        try {
            JSONObject jb = new JSONObject();
            jb.put("userId",UnityNative.getUdid());
            jb.put("deviceid",UnityNative.getTdid());
            jb.put("wx_uname", UnityNative.getUserWxName());
            jb.put("wx_uavatar",UnityNative.getUserWxAvatar());
            return jb.toString();
        }catch (Exception e){ }
        return "";
    }

    /**
     * 观看完视频后奖励刷新
     * @param reward 刷新奖励金币数
     * @param userAmount 最新金币值
     */
    public void onVideoReward(int reward,int userAmount) {
        // The balance is set to the server's total rather than added to, and no beans_add_sync is
        // sent here; that waits for onRedPacketReward.
        config.amount = userAmount;
        redPacketReward = reward;
        restoreConfig();
    }

    /**
     * 点击红点宝箱奖励
     * @return 当前奖励数量
     */
    public int onRedPacketReward(int key) {
        // Reports the stored reward with the balance already set by onVideoReward, so the balance
        // is not raised a second time.
        try {
            JSONObject jb = new JSONObject();
            jb.put("addAmount",redPacketReward);
            jb.put("userAmount",config.amount);
            BridgeHelper.getBridge().XSSdkCallback("beans_add_sync",jb.toString());
        }catch (Exception e){

        }
        // Also tells the bridge to show the withdraw dot when WithdrawServiceV3 has a withdraw
        // item.
        if(ServiceManager.getService(WithdrawServiceV3.class).hasWithdrawItem()) {
            BridgeHelper.getBridge().XSSdkCallback("withdraw_redot", "{}");
        }
        addTodayGain(key,redPacketReward);
        // Returns the reward and clears it, so a second click without a new video returns 0 and
        // adds 0 to the tally.
        int copy = redPacketReward;
        redPacketReward = 0;
        return  copy;
    }

    /**
     *
     * @param amount 提现引发的更新金币消耗数量
     * @param total 用户当前总金币
     */
    public void onWithdraw(int amount, int total) {
        // Sets the balance to the server's total and reports the consumed amount as a negative
        // addAmount.
        config.amount = total;
        restoreConfig();
        try {
            JSONObject jb = new JSONObject();
            jb.put("addAmount",-amount);
            jb.put("userAmount",total);
            BridgeHelper.getBridge().XSSdkCallback("beans_add_sync",jb.toString());
        }catch (Exception e){

        }
    }

    /**
     * RT一键奖励，先缓存起来
     * @param key 奖励来源
     * @param amount 奖励数量
     */
    public synchronized void onRTReward(int key, int amount) {
        // Same as onReward plus the RT cache, so these coins count in the local balance at once
        // and are posted later by syncUserAccount.
        onAmountAdd(amount);
        addTodayGain(key,amount);
        addRTRewardToCache(amount);
    }

    public void addRTRewardToCache(int amount) {
        // Sums onto any unsent amount: 30 cached plus 20 gives 50.
        int current = DataCenter.getInt(KEY_RT_CACHE,0);
        DataCenter.putInt(KEY_RT_CACHE,current+amount);

    }

    public int getCachedRTReward() {
        return DataCenter.getInt(KEY_RT_CACHE,0);
    }

    /**
     * synchronized so two threads cannot read the same cached count before it is removed. Nothing
     * is sent unless NetworkUtil.checkHighNet passes and the cache is above 0.
     */
    public synchronized void syncUserAccount() {
        try {
            if(NetworkUtil.checkHighNet(XSBusi.context)) {
                final int count = DataCenter.getInt(KEY_RT_CACHE, 0);
                if (count > 0) {
                    // The cache is cleared before the post and the coins put back if it fails, so
                    // the next sync resends them.
                    DataCenter.remove(KEY_RT_CACHE);
                    final Map<String, Object> map = new HashMap<>();
                    map.put("amount", count);
                    map.put("type", 23);
                    postRequest("red/beans", map, new RequestHandler<BaseRespBean>() {
                        @Override
                        public void onPostRequestSuccess(String action, BaseRespBean body, String json) {

                        }

                        @Override
                        public void onPostRequestFail(String action, int code, String msg) {
                            // Adds back onto whatever was cached since the clear: if 50 failed
                            // while 20 arrived, the next sync sends 70.
                            addRTRewardToCache(count);
                        }

                        @Override
                        public void onPostRequestServerError(String action, String code, String msg) {
                            addRTRewardToCache(count);
                        }
                    });
                }
            }
        }catch (Exception e){

        }
    }
}
