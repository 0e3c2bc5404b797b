package com.anythink.nativead.api;

import android.view.View;

/**
 * Stand-in for the AnyThink ad network's native ad: a title and a text, drawn by the app's
 * renderer. state tells the last lifecycle call it got.
 */
public class NativeAd {
    private final String placementId;
    public String state = "loaded";

    public NativeAd(String placementId) {
        this.placementId = placementId;
    }

    public String getTitle() {
        return "Ad " + placementId;
    }

    public String getDescriptionText() {
        return "Native ad of placement " + placementId;
    }

    public void renderAdView(ATNativeAdView adView, ATNativeAdRenderer renderer) {
        View view = renderer.createView();
        renderer.renderAdView(view, this);
        adView.removeAllViews();
        adView.addView(view);
    }

    public void prepare(ATNativeAdView adView) {
        state = "prepared";
    }

    public void onResume() {
        state = "resumed";
    }

    public void onPause() {
        state = "paused";
    }

    public void destory() {
        state = "destroyed";
    }
}
