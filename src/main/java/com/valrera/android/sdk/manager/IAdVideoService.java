package com.valrera.android.sdk.manager;

import android.app.Activity;

import com.anythink.core.api.ATAdStatusInfo;
import com.valrera.android.sdk.bean.AdData;
import com.valrera.android.xsbusi.XSAdSdk;

/**
 * A video ad slot that AdVideoHelper can choose to serve a request.
 */
public interface IAdVideoService {
    /**
     * showListner gets this play's callbacks; in ADFullManager a later call replaces it.
     */
    void showVideo(Activity activity, AdData adData, XSAdSdk.OnAdShowListner showListner);

    /**
     * Null before the slot's ad exists.
     */
    ATAdStatusInfo checkAdStatus();

    void clearPlay();

    void preLoad();

    String getVideoType();
}
