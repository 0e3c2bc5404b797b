/*
 * Static helpers with two jobs. Events go to the game through UnitySendMessage on the XSSdk
 * object: OnEvent sends the bare text and OnEventString sends "event:value". Facts are kept in
 * DataCenter under fixed keys. Three ids and the active time are created on first read and then
 * kept, while the WeChat user, rank data and task list are only stored and returned, with "" when
 * unset.
 */
package com.valrera.android.sdk.utils;

import android.os.Build;
import android.text.TextUtils;

import com.unity3d.player.UnityPlayer;
import com.valrera.android.xsbusi.database.DataCenter;

import java.util.UUID;

/**
 * What the SDK knows of the device and the user, kept in DataCenter, and the events it sends to
 * the game.
 */
public class UnityNative {
    /**
     * Name of the game object that receives every message sent from here and from BridgeHelper.
     */
    public static final String UNITY_OBJECT = "XSSdk";
    private static final String KEY_PHONE_ID = "PHONE_ID";
    private static final String KEY_TDID = "TDID";
    private static final String KEY_UDID = "UDID";
    private static final String KEY_ACTIVE_TIME = "ACTIVE_TIME";
    private static final String KEY_WX_OPENID = "WX_OPENID";
    private static final String KEY_WX_NAME = "WX_NAME";
    private static final String KEY_WX_AVATAR = "WX_AVATAR";
    private static final String KEY_RANK_DATA = "RANK_DATA";
    private static final String KEY_TASK_LIST = "TASK_LIST";

    public static void OnEvent(String event) {
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, "OnEvent", event);
    }

    public static void OnEventString(String event, String value) {
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, "OnEventString", event + ":" + value);
    }

    /**
     * An id made on first use and kept for the install.
     */
    private static String getStoredId(String key) {
        // An empty stored value counts as missing, so a blank id is replaced and saved. Each key
        // keeps its own random id, so the three ids differ.
        String id = DataCenter.getString(key, "");
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
            DataCenter.putString(key, id);
        }
        return id;
    }

    public static String getPhoneID() {
        return getStoredId(KEY_PHONE_ID);
    }

    public static String getTdid() {
        return getStoredId(KEY_TDID);
    }

    public static String getUdid() {
        return getStoredId(KEY_UDID);
    }

    /**
     * When the app first ran on this device.
     */
    public static long getActiveTime() {
        // Zero means unset: the first read stores the current time, and every later read returns
        // that value. TrackingIOHelper's window is therefore measured from the first read.
        long time = DataCenter.getLong(KEY_ACTIVE_TIME, 0);
        if (time == 0) {
            time = System.currentTimeMillis();
            DataCenter.putLong(KEY_ACTIVE_TIME, time);
        }
        return time;
    }

    public static String GetDeviceInfo() {
        return Build.BRAND + "|" + Build.MODEL + "|" + Build.VERSION.RELEASE;
    }

    public static String GetRandomId() {
        return UUID.randomUUID().toString();
    }

    public static String GetUAParam() {
        // The system's default HTTP user agent, or null when the property is not set.
        return System.getProperty("http.agent");
    }

    public static boolean hasRegister() {
        // Registration means only that a non-empty WeChat openid is stored.
        return !TextUtils.isEmpty(DataCenter.getString(KEY_WX_OPENID, ""));
    }

    public static void setWxUser(String openId, String name, String avatar) {
        DataCenter.putString(KEY_WX_OPENID, openId);
        DataCenter.putString(KEY_WX_NAME, name);
        DataCenter.putString(KEY_WX_AVATAR, avatar);
    }

    public static String getUserWxName() {
        return DataCenter.getString(KEY_WX_NAME, "");
    }

    public static String getUserWxAvatar() {
        return DataCenter.getString(KEY_WX_AVATAR, "");
    }

    public static String getRankData() {
        return DataCenter.getString(KEY_RANK_DATA, "");
    }

    public static void setRankData(String data) {
        DataCenter.putString(KEY_RANK_DATA, data);
    }

    public static String getTaskList() {
        return DataCenter.getString(KEY_TASK_LIST, "");
    }

    public static void setTaskList(String data) {
        DataCenter.putString(KEY_TASK_LIST, data);
    }
}
