/*
 * Shows the withdraw prompt. Tapping the background either starts Wx binding, when
 * UnityNative.hasRegister is false, or posts a withdraw request whose success codes update the
 * shared RankHelper flags. After binding, update only logs an event and unsubscribes; it does not
 * start the withdrawal, so the user has to tap again. The close button logs an event and removes
 * the popup through RankHelper.
 */
package com.valrera.android.xsbusi.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import cn.tongdun.android.shell.FMAgent;

import com.google.gson.Gson;
import com.valrera.android.dgp.R;
import com.valrera.android.sdk.loading.AVLoadingIndicatorView;
import com.valrera.android.sdk.manager.AdVideoHelper;
import com.valrera.android.sdk.utils.SafeToast;
import com.valrera.android.sdk.utils.UnityNative;
import com.valrera.android.xsbusi.XSBusi;
import com.valrera.android.xsbusi.module.BaseRespBean;
import com.valrera.android.xsbusi.network.HttpRequestHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class RankWithdrawPopup extends FrameLayout implements Observer {
    private final Context context;
    private final FrameLayout container;
    private final AVLoadingIndicatorView avi;

    public RankWithdrawPopup(Context context, FrameLayout container) {
        super(context);
        UnityNative.OnEvent("get_window_show");
        this.context = context;
        this.container = container;
        View popView = LayoutInflater.from(context).inflate(R.layout.popup_rank_withdraw, this);
        avi = popView.findViewById(R.id.avi);
        // Hidden from the start; it is shown only while the withdraw request is in flight.
        avi.smoothToHide();
        ImageView imvBg = popView.findViewById(R.id.imv_bg);
        imvBg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!UnityNative.hasRegister()) {
                    // Repeated taps before binding finishes do not register twice, since
                    // java.util.Observable.addObserver ignores an observer it already holds.
                    RankHelper.WXBindObservable.getInstance().addObserver(RankWithdrawPopup.this);
                    RankHelper.bindWX();
                } else {
                    withdrawal();
                }
            }
        });
        ImageView imvClose = popView.findViewById(R.id.imv_close);
        imvClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                UnityNative.OnEvent("withdrawal_window_close");
                RankHelper.removePopup(container);
            }
        });
    }

    /**
     * Sends fixed values for types, n and amount, a blackBox value from FMAgent.onEvent, and the
     * same device identifiers used by the rank request.
     */
    private void withdrawal() {
        avi.smoothToShow();
        Map<String, Object> params = new HashMap<>();
        params.put("blackBox", FMAgent.onEvent(XSBusi.context));
        params.put("types", 17);
        params.put("n", 0);
        params.put("amount", "0");
        params.put("phoneId", UnityNative.getPhoneID());
        params.put("mobileInfo", UnityNative.GetDeviceInfo());
        params.put("flag", UnityNative.GetRandomId());
        params.put("ab", UnityNative.GetUAParam());
        HttpRequestHelper.post("withdraw", new Gson().toJson(params), new HttpRequestHelper.RequestCallback() {
            @Override
            public void onRequestOk(String response) {
                if (AdVideoHelper.mainActivity != null && AdVideoHelper.mainActivity.get() != null) {
                    AdVideoHelper.mainActivity.get().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Any response removes the popup before its code is checked, so a
                            // failure toast appears after the popup is gone.
                            RankHelper.removePopup(container);
                            avi.smoothToHide();
                            if (response != null) {
                                BaseRespBean respBean = new Gson().fromJson(response, BaseRespBean.class);
                                // Both "0" and "100025" count as success; either one marks the
                                // shared flags as withdrawn and no longer withdrawable.
                                if (respBean.code.equals("0") || respBean.code.equals("100025")) {
                                    RankHelper.isWithdrawed = true;
                                    RankHelper.isCanWithdraw = false;
                                    UnityNative.OnEvent("withdrawal_window_success");
                                } else {
                                    SafeToast.show(context, "请重试", Toast.LENGTH_LONG);
                                }
                            } else {
                                SafeToast.show(context, "请重试", Toast.LENGTH_LONG);
                            }
                        }
                    });
                }
            }

            @Override
            public void onRequestError() {
                // On a network error the popup stays open, so the user can tap the background
                // again to retry.
                if (AdVideoHelper.mainActivity != null && AdVideoHelper.mainActivity.get() != null) {
                    AdVideoHelper.mainActivity.get().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SafeToast.show(context, "未获取到数据,请重试", Toast.LENGTH_LONG);
                            avi.smoothToHide();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void update(Observable o, Object arg) {
        // Unsubscribing here means one bind notification is handled once; a later withdrawal needs
        // another tap, which then takes the hasRegister check again.
        UnityNative.OnEvent("daily_reward_wechat");
        RankHelper.WXBindObservable.getInstance().deleteObserver(RankWithdrawPopup.this);
    }
}
