/*
 * Lazy singleton. When InitConfigService reports that banners are open, it creates a banner view
 * on the banner placement, adds it full width and wrap height at the bottom of the activity's
 * content frame, and starts its load; otherwise it does nothing.
 */
package com.valrera.android.sdk.manager;

import android.app.Activity;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.anythink.banner.api.ATBannerView;
import com.valrera.android.xsbusi.ServiceManager;
import com.valrera.android.xsbusi.service.InitConfigService;

/**
 * Puts a banner at the bottom of the game's screen while the config keeps banners open.
 */
public class ADBannerManager {
    private static ADBannerManager adManager;

    public static ADBannerManager getInstance() {
        if (adManager == null) {
            adManager = new ADBannerManager();
        }
        return adManager;
    }

    public void loadBannerAd(Activity activity) {
        if (!ServiceManager.getService(InitConfigService.class).isBannerOpen()) {
            return;
        }
        ATBannerView bannerView = new ATBannerView(activity);
        bannerView.setPlacementId(AdID.getAdID(AdID.BANNER_AD));
        // android.R.id.content is the FrameLayout that holds the activity's layout, so the banner
        // lies over the bottom of the game view.
        FrameLayout content = activity.findViewById(android.R.id.content);
        content.addView(bannerView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        bannerView.loadAd();
    }
}
