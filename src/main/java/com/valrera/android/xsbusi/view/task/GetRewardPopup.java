/*
 * A popup whose button claims a task's reward. The tap sends the device identity fields and the
 * task id to "ptask/reward", reads the granted coins from the answer, and then, on the UI thread,
 * removes the popup, shows a toast when nothing was granted, and reports the amount to the
 * callback. Every outcome reaches finish exactly once per tap, and the reported amount is 0 on any
 * failure.
 */
package com.valrera.android.xsbusi.view.task;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.valrera.android.dgp.R;
import com.valrera.android.sdk.utils.SafeToast;
import com.valrera.android.sdk.utils.UnityNative;
import com.valrera.android.xsbusi.network.HttpRequestHelper;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Claims a finished task's reward from the server ("ptask/reward") and reports the coins
 * granted, 0 when the claim failed.
 */
public class GetRewardPopup extends FrameLayout {
    private OnGetRewardCallback onGetRewardCallback;

    public interface OnGetRewardCallback {
        void onGetRewardResult(int reward);
    }

    public GetRewardPopup(final Context context, final FrameLayout container, final String taskId) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.popup_get_reward, this);
        findViewById(R.id.bt_get).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at once so a second tap cannot send a second claim; it is never
                // re-enabled, because the popup is removed when the answer arrives.
                v.setEnabled(false);
                Map<String, Object> requestData = new HashMap<>();
                // The same identity fields that BaseService.post adds, because this request goes
                // to HttpRequestHelper directly.
                requestData.put("mobileInfo", UnityNative.GetDeviceInfo());
                requestData.put("phoneId", UnityNative.getPhoneID());
                requestData.put("flag", UnityNative.GetRandomId());
                requestData.put("ab", UnityNative.GetUAParam());
                requestData.put("taskId", taskId);
                HttpRequestHelper.post("ptask/reward", new Gson().toJson(requestData), new HttpRequestHelper.RequestCallback() {
                    @Override
                    public void onRequestOk(String result) {
                        int reward = 0;
                        String msg = "请重试";
                        try {
                            JSONObject json = new JSONObject(result);
                            // optString turns a numeric code into text too, so both "code":0 and
                            // "code":"0" count as success.
                            if ("0".equals(json.optString("code"))) {
                                // A missing data object or reward key throws and is caught,
                                // leaving reward 0 and the default message.
                                reward = json.getJSONObject("data").getInt("reward");
                            } else {
                                // Falls back to the default message when the answer has no msg.
                                msg = json.optString("msg", msg);
                            }
                        } catch (Exception e) {
                            // An unreadable answer claims nothing.
                        }
                        // Called on the HTTP callback's thread; finish does the view work through
                        // post.
                        finish(container, reward, msg);
                    }

                    @Override
                    public void onRequestError() {
                        finish(container, 0, "网络异常，请稍后重试");
                    }
                });
            }
        });
    }

    private void finish(final FrameLayout container, final int reward, final String failMsg) {
        // View.post puts the removal, toast and callback on the UI thread, whatever thread the
        // answer came back on.
        post(new Runnable() {
            @Override
            public void run() {
                container.removeView(GetRewardPopup.this);
                // Any result of 0 or less, including a success answer whose reward is 0, shows
                // failMsg.
                if (reward <= 0) {
                    SafeToast.show(getContext(), failMsg, Toast.LENGTH_LONG);
                }
                // The callback is told 0 on failure, so the caller can refresh either way.
                if (onGetRewardCallback != null) {
                    onGetRewardCallback.onGetRewardResult(reward);
                }
            }
        });
    }

    public void setOnGetRewardCallback(OnGetRewardCallback onGetRewardCallback) {
        this.onGetRewardCallback = onGetRewardCallback;
    }
}
