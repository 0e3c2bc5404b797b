package com.anythink.rewardvideo.api;

import android.app.Activity;
import android.content.Context;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATBaseAd;
import com.anythink.core.api.AdError;

import java.util.Map;

/**
 * Stand-in for the AnyThink ad network's rewarded video: a show plays, ends, rewards and closes.
 */
public class ATRewardVideoAd extends ATBaseAd {
    private ATRewardVideoListener listener;

    public ATRewardVideoAd(Context context, String placementId) {
        super(placementId);
    }

    public void setAdListener(ATRewardVideoListener listener) {
        this.listener = listener;
    }

    public void setLocalExtra(Map<String, Object> extra) {
        customData = (String) extra.get("user_custom_data");
    }

    public void show(Activity activity) {
        play();
    }

    @Override
    protected void onLoaded() {
        listener.onRewardedVideoAdLoaded();
    }

    @Override
    protected void onLoadFailed(AdError error) {
        listener.onRewardedVideoAdFailed(error);
    }

    @Override
    protected void onPlayFailed(AdError error, ATAdInfo info) {
        listener.onRewardedVideoAdPlayFailed(error, info);
    }

    @Override
    protected void onPlayed(ATAdInfo info) {
        // All four callbacks fire back to back in one main-loop pass; the AnyThink SDK spreads
        // them over the video's playback and closing.
        listener.onRewardedVideoAdPlayStart(info);
        listener.onRewardedVideoAdPlayEnd(info);
        listener.onReward(info);
        listener.onRewardedVideoAdClosed(info);
    }
}
