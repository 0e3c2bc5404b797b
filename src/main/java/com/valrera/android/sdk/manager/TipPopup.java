/*
 * Inflates the tip layout into itself and shows the given text. A tap removes it from the
 * container passed in, so the caller must add it to that same container or the tap removes
 * nothing.
 */
package com.valrera.android.sdk.manager;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valrera.android.dgp.R;

/**
 * A tip over the given container that closes itself when tapped.
 */
public class TipPopup extends FrameLayout {
    public TipPopup(Activity activity, final FrameLayout container, String tip) {
        super(activity);
        LayoutInflater.from(activity).inflate(R.layout.popup_tip, this);
        ((TextView) findViewById(R.id.tv_tip)).setText(tip);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                container.removeView(TipPopup.this);
            }
        });
    }
}
