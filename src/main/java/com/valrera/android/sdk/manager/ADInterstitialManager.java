/*
 * Follows the same reuse and listener rules as ADFullManager, but with its own singleton, the
 * interstitial placement and the type name "Interstitial", so the two managers keep separate ad
 * objects.
 */
package com.valrera.android.sdk.manager;

/**
 * The interstitial slot: ADFullManager on the interstitial placement.
 */
public class ADInterstitialManager extends ADFullManager {

    private static ADInterstitialManager adManager;

    public static ADInterstitialManager getInstance() {
        if (adManager == null) {
            adManager = new ADInterstitialManager();
        }
        return adManager;
    }

    @Override
    protected String getPlacementId() {
        return AdID.getAdID(AdID.INTERSTITIAL);
    }

    @Override
    public String getVideoType() {
        return "Interstitial";
    }
}
