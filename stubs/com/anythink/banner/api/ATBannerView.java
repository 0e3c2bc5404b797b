package com.anythink.banner.api;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.anythink.core.api.ATStandIn;

/**
 * Stand-in for the AnyThink ad network's banner: a loaded banner is a plain strip with its
 * placement written on it.
 */
public class ATBannerView extends TextView {
    private String placementId;

    public ATBannerView(Context context) {
        super(context);
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public void loadAd() {
        if (ATStandIn.loadError.get(placementId) == null) {
            setBackgroundColor(Color.rgb(30, 60, 120));
            setTextColor(Color.WHITE);
            setGravity(Gravity.CENTER);
            setText("Banner " + placementId);
        }
    }
}
