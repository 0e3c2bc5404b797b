/*
 * A tip panel that inflates its layout into itself and whose close button removes it through
 * RankHelper.removePopup, using the container passed to the constructor.
 */
package com.valrera.android.xsbusi.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.valrera.android.dgp.R;

public class RankTipPopup extends FrameLayout {
    public RankTipPopup(Context context, FrameLayout container) {
        super(context);
        View popView = LayoutInflater.from(context).inflate(R.layout.popup_rank_tip, this);
        ImageView imvClose = popView.findViewById(R.id.imv_close);
        imvClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                RankHelper.removePopup(container);
            }
        });
    }
}
