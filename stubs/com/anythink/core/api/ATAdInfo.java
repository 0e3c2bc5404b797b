package com.anythink.core.api;

/**
 * Stand-in for the AnyThink ad network's description of the ad that plays.
 */
public class ATAdInfo {
    private final String placementId;
    private final String customData;

    public ATAdInfo(String placementId, String customData) {
        this.placementId = placementId;
        this.customData = customData;
    }

    public double getEcpm() {
        Double ecpm = ATStandIn.ecpm.get(placementId);
        return ecpm != null ? ecpm : 0;
    }

    public String getAdsourceId() {
        return "source_" + placementId;
    }

    public String getRewardUserCustomData() {
        return customData;
    }

    public int getNetworkFirmId() {
        // Always 0 here; the AnyThink SDK reports the serving network's ID.
        return 0;
    }

    public String getNetworkPlacementId() {
        return placementId;
    }
}
