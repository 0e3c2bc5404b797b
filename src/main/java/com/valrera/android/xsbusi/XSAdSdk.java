package com.valrera.android.xsbusi;

import com.valrera.android.sdk.bean.AdData;
import com.valrera.android.sdk.manager.AdVideoHelper;
import com.valrera.android.sdk.manager.IAdVideoService;
import com.valrera.android.xsbusi.service.AdMonsterService;
import com.valrera.android.xsbusi.service.DeepService;
import com.valrera.android.xsbusi.service.InitConfigService;
import com.valrera.android.xsbusi.service.WithdrawServiceV3;

/**
 * Shows ads for the game and the popups, and starts the services when the game starts.
 */
public class XSAdSdk {
    /**
     * Error code of a load the network gives up on because it has no ad to fill.
     */
    public static final String ERROR_NO_FILL = "4001";
    private static long lastInterstitialClose;

    public interface OnAdShowListner {
        void startPlay(AdData adData);

        void reward(boolean isReward, AdData adData);

        void error(String code, AdData adData);
    }

    public interface VideoRewardCallback {
        void onAdPlay();

        void onAdOver();

        void onAdOver(String msg);

        void onAdError();

        void onAdCD();
    }

    /**
     * True for an error that ends the load for good, rather than one a retry may get past.
     */
    public static boolean isMindError(String code) {
        // Only "4001" ends the load for good. Any other code, null included, may be retried.
        return ERROR_NO_FILL.equals(code);
    }

    public static void onGameStart() {
        ServiceManager.getService(InitConfigService.class).checkConfigUpdate();
        ServiceManager.getService(DeepService.class).checkConfigUpdate();
        ServiceManager.getService(AdMonsterService.class).checkConfigUpdate();
        // Each service fetches only when its own isExpired() says so. Answers come back later on
        // the main thread, in any order.
        ServiceManager.getService(WithdrawServiceV3.class).checkConfigUpdate();
    }

    /**
     * Shows the ad on the game's main activity through the service chosen for it. An
     * interstitial asked for within InitConfigService.getInterAdInterval() seconds of the last
     * one closing is in cool-down and gets onAdCD instead.
     */
    public static void showAd(final AdData adData, final VideoRewardCallback callback) {
        final boolean interstitial = AdVideoHelper.INTERSTITIAL.equals(adData.getType());
        // The config gives seconds. For example, 30 becomes 30000 ms, and 0 turns the cool-down
        // off.
        long interval = ServiceManager.getService(InitConfigService.class).getInterAdInterval() * 1000L;
        // lastInterstitialClose starts at 0, so the first interstitial after a start is never in
        // cool-down.
        if (interstitial && System.currentTimeMillis() - lastInterstitialClose < interval) {
            callback.onAdCD();
            return;
        }
        IAdVideoService service = AdVideoHelper.getInstance().getAdVideoService(adData);
        // No service can show this ad, so the caller hears of an error at once.
        if (service == null) {
            callback.onAdError();
            return;
        }
        service.showVideo(AdVideoHelper.mainActivity.get(), adData, new OnAdShowListner() {
            @Override
            public void startPlay(AdData adData) {
                callback.onAdPlay();
            }

            @Override
            public void reward(boolean isReward, AdData adData) {
                if (interstitial) {
                    // The cool-down counts from the close, not the start. An ad that fails leaves
                    // the last close time as it was.
                    lastInterstitialClose = System.currentTimeMillis();
                }
                // onAdOver is called whatever isReward says.
                callback.onAdOver();
            }

            @Override
            public void error(String code, AdData adData) {
                callback.onAdError();
            }
        });
    }
}
