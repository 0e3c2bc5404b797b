/*
 * Renderer for native ads: createView inflates the native_ad layout, and renderAdView writes the
 * ad's title and description text into that layout's two text views.
 */
package com.valrera.android.sdk.manager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.anythink.nativead.api.ATNativeAdRenderer;
import com.anythink.nativead.api.NativeAd;
import com.valrera.android.dgp.R;

/**
 * Draws a native ad as its title over its text.
 */
public class NativeRender implements ATNativeAdRenderer {
    private final Context context;

    public NativeRender(Context context) {
        this.context = context;
    }

    @Override
    public View createView() {
        // Inflated with a null root, so the layout's own root params are not applied and whoever
        // attaches the view sets them.
        return LayoutInflater.from(context).inflate(R.layout.native_ad, null);
    }

    @Override
    public void renderAdView(View view, NativeAd ad) {
        ((TextView) view.findViewById(R.id.tv_ad_title)).setText(ad.getTitle());
        ((TextView) view.findViewById(R.id.tv_ad_desc)).setText(ad.getDescriptionText());
    }
}
