/*
 * Starts WeChat login with the app context. On success it stores the openid, nickname and avatar
 * URL through UnityNative, which makes hasRegister true, and then tells the bind observable. On
 * cancel it shows a long toast on the main thread.
 */
package com.valrera.android.sdk.utils;

import android.widget.Toast;

import com.tencent.mm.opensdk.WXLogin;
import com.valrera.android.xsbusi.XSBusi;
import com.valrera.android.xsbusi.view.RankHelper;

/**
 * WeChat sign-in: a signed-in user is kept as registered and RankHelper.WXBindObservable hears of
 * the bind.
 */
public class WxHandler {
    private static WxHandler instance;

    public static synchronized WxHandler getInstance() {
        if (instance == null) {
            instance = new WxHandler();
        }
        return instance;
    }

    public void wxLoginWithdraw() {
        WXLogin.login(XSBusi.context, new WXLogin.Callback() {
            @Override
            public void onSuccess(String openId, String nickName, String avatarUrl) {
                UnityNative.setWxUser(openId, nickName, avatarUrl);
                RankHelper.WXBindObservable.getInstance().onBind();
            }

            @Override
            public void onCancel() {
                SafeToast.show(XSBusi.context, "微信登录已取消", Toast.LENGTH_LONG);
            }
        });
    }
}
