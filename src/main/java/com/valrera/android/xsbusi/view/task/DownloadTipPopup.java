/*
 * A tip popup on the task page, drawn inside a container the caller owns. Both buttons first
 * remove the popup from that container. Type 0 then opens the setting that allows this app to
 * install other apps, with the result returned under DownloadActivity.INSTALL_CODE. Any other type
 * then calls the cancel listener, if one is set.
 */
package com.valrera.android.xsbusi.view.task;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valrera.android.dgp.R;

/**
 * A tip of the task page. Type 0 leads to the setting that lets the app install others; type 1
 * offers to cancel the running task.
 */
public class DownloadTipPopup extends FrameLayout {
    private OnCancelListener onCancelListener;

    public interface OnCancelListener {
        void onCancelTask();
    }

    /**
     * context must be an Activity, because type 0 starts an activity for a result through it.
     */
    public DownloadTipPopup(final Context context, final FrameLayout container, String tip, final int type) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.popup_download_tip, this);
        ((TextView) findViewById(R.id.tv_tip)).setText(tip);
        Button btConfirm = findViewById(R.id.bt_confirm);
        // Any type other than 0 gets the cancel label and the cancel behaviour.
        btConfirm.setText(type == 0 ? "去设置" : "取消任务");
        btConfirm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is removed before the action, so it is gone when the settings screen
                // or the cancel handling runs.
                container.removeView(DownloadTipPopup.this);
                if (type == 0) {
                    // The per-package "install unknown apps" setting screen, which exists from
                    // Android 8.0 on.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + context.getPackageName()));
                    ((Activity) context).startActivityForResult(intent, DownloadActivity.INSTALL_CODE);
                } else if (onCancelListener != null) {
                    // With no listener set, confirming only closes the popup.
                    onCancelListener.onCancelTask();
                }
            }
        });
        findViewById(R.id.bt_close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing only removes the popup; no listener is called.
                container.removeView(DownloadTipPopup.this);
            }
        });
    }

    public void setOnCancelListener(OnCancelListener onCancelListener) {
        this.onCancelListener = onCancelListener;
    }
}
