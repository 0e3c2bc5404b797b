package com.anythink.nativead.api;

import android.view.View;

/**
 * Stand-in for the AnyThink ad network's native-ad renderer, which the app implements.
 */
public interface ATNativeAdRenderer {
    View createView();

    void renderAdView(View view, NativeAd ad);
}
