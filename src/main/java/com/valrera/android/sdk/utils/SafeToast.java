package com.valrera.android.sdk.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows a toast from any thread, on the main one.
 */
public class SafeToast {
    public static void show(final Context context, final String msg, final int duration) {
        // Always posted, even from the main thread, so the toast shows after the current work.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, duration).show();
            }
        });
    }
}
