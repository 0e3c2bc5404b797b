/*
 * Resolves an ad type string to a placement ID. getAdID reads the current channel from
 * ChannelTools and looks it up in a per-channel map, returning a fixed constant when the channel
 * has no entry. Full video consults hashMapFull; reward, interstitial, native and banner consult
 * hashMapReward. An unknown type yields null. getReward2AdId ignores the channel.
 */
package com.valrera.android.sdk.manager;

import com.valrera.android.sdk.utils.ChannelTools;

import java.util.HashMap;

public class AdID {
    public static final String FULL_VIDEO = "full_video";
    public static final String REWARD_VIDEO = "reward_video";
    public static final String INTERSTITIAL = "interstitial";
    public static final String NATIVE_AD = "native";
    public static final String BANNER_AD = "banner";
    private static final String REWARD_PLACEMENTID = "YOUR_REWARD_PLACEMENT_ID";
    private static final String REWARD_PLACEMENTID2 = "YOUR_REWARD2_PLACEMENT_ID";
    private static final String FULL_PLACEMENTID = "YOUR_FULL_PLACEMENT_ID";
    private static final String INTERSTITIAL_PLACEMENTID = "YOUR_INTERSTITIAL_PLACEMENT_ID";
    private static final String NATIVE_PLACEMENTID = "YOUR_NATIVE_PLACEMENT_ID";

    private static final String BANNER_PLACEMENTID = "YOUR_BANNER_PLACEMENT_ID";

    public static void init() {

    }

    /**
     * Public mutable maps from channel to placement ID; they start empty and init adds nothing, so
     * lookups use the constants unless other code fills them.
     */
    public static HashMap<String, String> hashMapFull = new HashMap<>();
    public static HashMap<String, String> hashMapReward = new HashMap<>();

    /**
     * type must be non-null, since equals is called on it.
     */
    public static String getAdID(String type) {
        String channel = ChannelTools.getChannel();
        if (type.equals(FULL_VIDEO)) {

            if (hashMapFull.get(channel) == null) {
                return FULL_PLACEMENTID;
            }
            return hashMapFull.get(channel);
        }
        if (type.equals(REWARD_VIDEO)) {

            if (hashMapReward.get(channel) == null) {
                return REWARD_PLACEMENTID;
            }
            return hashMapReward.get(channel);
        }
        if (type.equals(INTERSTITIAL)) {

            if (hashMapReward.get(channel) == null) {
                return INTERSTITIAL_PLACEMENTID;
            }
            return hashMapReward.get(channel);
        }
        if (type.equals(NATIVE_AD)) {

            if (hashMapReward.get(channel) == null) {
                return NATIVE_PLACEMENTID;
            }
            return hashMapReward.get(channel);
        }
        if (type.equals(BANNER_AD)) {

            if (hashMapReward.get(channel) == null) {
                return BANNER_PLACEMENTID;
            }
            return hashMapReward.get(channel);
        }

        // Unrecognised types return null, which callers then pass on as the placement ID.
        return null;
    }

    public static String getReward2AdId() {
        return REWARD_PLACEMENTID2;
    }

}
