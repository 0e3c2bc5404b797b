package com.tencent.mm.opensdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

/**
 * Stand-in for WeChat sign-in (a service, not served): signs in the user whose name and avatar a
 * run or test sets here, on the main thread; with nickName null the user cancels.
 */
public class WXLogin {
    public static String nickName = "WeChat user";
    public static String avatarUrl = "";

    public interface Callback {
        void onSuccess(String openId, String nickName, String avatarUrl);

        void onCancel();
    }

    public static void login(Context context, final Callback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (nickName == null) {
                    callback.onCancel();
                } else {
                    callback.onSuccess("wx-" + UUID.randomUUID(), nickName, avatarUrl);
                }
            }
        });
    }
}
