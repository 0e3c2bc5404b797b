/*
 * Drives the ad layer under Robolectric. Each test starts a game, then sets ATStandIn's
 * per-placement ecpm, load-error and play-error maps, keyed by the three placement constants. It
 * then checks the callbacks recorded by Calls, the logged output, the stored ECPM statistics, and
 * which manager the bidding helper returns. Calls records both the show-listener and the
 * video-reward callbacks, so one recorder serves XSAdSdk.showAd and the slot managers alike.
 */
package com.valrera.android;

import android.app.Activity;

import com.anythink.banner.api.ATBannerView;
import com.anythink.core.api.ATStandIn;
import com.valrera.android.sdk.bean.AdData;
import com.valrera.android.sdk.manager.ADFullManager;
import com.valrera.android.sdk.manager.ADInterstitialManager;
import com.valrera.android.sdk.manager.ADNativeManager;
import com.valrera.android.sdk.manager.ADRewardManager;
import com.valrera.android.sdk.manager.ADRewardManager2;
import com.valrera.android.sdk.manager.AdID;
import com.valrera.android.sdk.manager.AdVideoHelper;
import com.valrera.android.xsbusi.XSAdSdk;
import com.valrera.android.xsbusi.database.DataCenter;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

public class AdTest extends SdkTestBase {
    /**
     * Placement ids as AdID returns them by default; adIdGivesDefaultsAndChannelOverrides checks
     * FULL and REWARD2 against AdID.
     */
    private static final String REWARD1 = "YOUR_REWARD_PLACEMENT_ID";
    private static final String REWARD2 = "YOUR_REWARD2_PLACEMENT_ID";
    private static final String FULL = "YOUR_FULL_PLACEMENT_ID";

    /**
     * Records what a slot tells its caller.
     */
    private static class Calls implements XSAdSdk.OnAdShowListner, XSAdSdk.VideoRewardCallback {
        /**
         * Callback names in arrival order, so a test can compare the whole sequence and also see
         * that nothing else fired.
         */
        final List<String> seen = new ArrayList<>();

        @Override
        public void startPlay(AdData adData) {
            // Records the source id; the tests expect "source_" followed by the placement id.
            seen.add("play " + adData.getAdSourceId());
        }

        @Override
        public void reward(boolean isReward, AdData adData) {
            seen.add("reward " + isReward);
        }

        @Override
        public void error(String code, AdData adData) {
            seen.add("error " + code);
        }

        @Override
        public void onAdPlay() {
            seen.add("onAdPlay");
        }

        @Override
        public void onAdOver() {
            seen.add("onAdOver");
        }

        @Override
        public void onAdOver(String msg) {
            seen.add("onAdOver " + msg);
        }

        @Override
        public void onAdError() {
            seen.add("onAdError");
        }

        @Override
        public void onAdCD() {
            seen.add("onAdCD");
        }
    }

    /**
     * A minimal AdData with only type and source set; the type decides routing, for example
     * reward_video versus interstitial.
     */
    private static AdData ad(String type) {
        AdData adData = new AdData();
        adData.setType(type);
        adData.setSource("test");
        return adData;
    }

    @Test
    public void rewardSlotOnePlaysAReadyAdRewardsOnCloseAndPreloads() throws Exception {
        // An ecpm of 50 for slot one makes the play count towards the daily ECPM figures, so the
        // daily count reaches 1.
        ATStandIn.ecpm.put(REWARD1, 50.0);
        Activity game = startGame().get();
        assertTrue(out().contains("ADLOAD_REWARD_TIME:" + REWARD1 + ":"));
        Calls calls = new Calls();
        ADRewardManager.getInstance().showRewardedVideo(game, ad("reward_video"), calls);
        settle();
        assertEquals(List.of("play source_" + REWARD1, "reward true"), calls.seen);
        assertTrue(out().contains("AD_ACTIVE:source_" + REWARD1));
        assertTrue(out().contains("AD_REWARD:source_" + REWARD1));
        assertEquals(1, AdVideoHelper.getInstance().getDailyECPMCount());
        assertTrue("preloaded on play", ADRewardManager.getInstance().checkAdStatus().isReady());
    }

    @Test
    public void rewardSlotOneShowsOnLoadWhenNotReadyAndReportsFailures() throws Exception {
        // A load error on slot one leaves it not ready after the game start, so the first show
        // fails with that same code and nothing else.
        ATStandIn.loadError.put(REWARD1, "2001");
        Activity game = startGame().get();
        Calls failed = new Calls();
        ADRewardManager.getInstance().showRewardedVideo(game, ad("reward_video"), failed);
        settle();
        assertEquals(List.of("error 2001"), failed.seen);

        ATStandIn.loadError.clear();
        // With the error cleared the slot is still not ready, yet the show waits for the next load
        // and then plays and rewards.
        Calls deferred = new Calls();
        ADRewardManager.getInstance().showRewardedVideo(game, ad("reward_video"), deferred);
        settle();
        assertEquals(List.of("play source_" + REWARD1, "reward true"), deferred.seen);

        // A play error reaches the caller as "error 3003", with no play or reward entry.
        ATStandIn.playError.put(REWARD1, "3003");
        Calls broken = new Calls();
        ADRewardManager.getInstance().showRewardedVideo(game, ad("reward_video"), broken);
        settle();
        assertEquals(List.of("error 3003"), broken.seen);
    }

    @Test
    public void clearPlayStopsCallbacksToTheEarlierCaller() throws Exception {
        ATStandIn.loadError.put(REWARD1, "2001");
        Activity game = startGame().get();
        ATStandIn.loadError.clear();
        Calls calls = new Calls();
        ADRewardManager.getInstance().showRewardedVideo(game, ad("reward_video"), calls);
        // clearPlay runs before settle and drops the waiting caller; the load still completes, so
        // the slot ends ready while calls stays empty.
        ADRewardManager.getInstance().clearPlay();
        settle();
        assertTrue(calls.seen.isEmpty());
        assertTrue(ADRewardManager.getInstance().checkAdStatus().isReady());
    }

    @Test
    public void rewardSlotTwoUsesTheSecondPlacement() throws Exception {
        Activity game = startGame().get();
        assertTrue(out().contains("ADLOAD_REWARD_TIME:" + REWARD2 + ":"));
        Calls calls = new Calls();
        ADRewardManager2.getInstance().showRewardedVideo(game, ad("reward_video"), calls);
        settle();
        assertEquals(List.of("play source_" + REWARD2, "reward true"), calls.seen);
        assertEquals("Reward2", ADRewardManager2.getInstance().getVideoType());
    }

    @Test
    public void adIdGivesDefaultsAndChannelOverrides() {
        assertEquals(FULL, AdID.getAdID(AdID.FULL_VIDEO));
        assertEquals("YOUR_BANNER_PLACEMENT_ID", AdID.getAdID(AdID.BANNER_AD));
        // A type AdID does not know gives null rather than a default.
        assertNull(AdID.getAdID("splash"));
        // An "official" entry in hashMapReward replaces both the reward and the interstitial ids,
        // but not the full id, which reads hashMapFull instead.
        AdID.hashMapReward.put("official", "channel_reward");
        assertEquals("channel_reward", AdID.getAdID(AdID.REWARD_VIDEO));
        assertEquals("channel_reward", AdID.getAdID(AdID.INTERSTITIAL));
        assertEquals(FULL, AdID.getAdID(AdID.FULL_VIDEO));
        AdID.hashMapFull.put("official", "channel_full");
        assertEquals("channel_full", AdID.getAdID(AdID.FULL_VIDEO));
        // The second reward id is unaffected by either map.
        assertEquals(REWARD2, AdID.getReward2AdId());
    }

    @Test
    public void biddingPicksTheReadySlotWithTheHighestEcpm() throws Exception {
        // Checked before startGame: with no main activity there is nothing to pick.
        assertNull("no main activity", AdVideoHelper.getInstance().getAdVideoService(ad("reward_video")));
        ATStandIn.ecpm.put(REWARD1, 10.0);
        ATStandIn.ecpm.put(REWARD2, 20.0);
        ATStandIn.ecpm.put(FULL, 5.0);
        startGame();
        AdVideoHelper helper = AdVideoHelper.getInstance();
        // Of 10, 20 and 5, slot two's 20 is the highest.
        assertSame(ADRewardManager2.getInstance(), helper.getAdVideoService(ad("reward_video")));
        ATStandIn.ecpm.put(REWARD2, 10.0);
        // 10 against 10 returns slot one, so a slot needs a strictly higher ecpm to win over slot
        // one.
        assertSame("ties go to slot 1", ADRewardManager.getInstance(), helper.getAdVideoService(ad("reward_video")));
        ATStandIn.ecpm.put(FULL, 30.0);
        // Full at 30 beats both reward slots, for reward_video and interstitial alike.
        assertSame(ADFullManager.getInstance(), helper.getAdVideoService(ad("reward_video")));
        assertSame(ADFullManager.getInstance(), helper.getAdVideoService(ad("interstitial")));
    }

    @Test
    public void biddingFallsBackToSlotOneAndPreloadsIdleSlots() throws Exception {
        // Both reward slots fail to load at start while full is ready at 30.
        ATStandIn.loadError.put(REWARD1, "2001");
        ATStandIn.loadError.put(REWARD2, "2001");
        ATStandIn.ecpm.put(FULL, 30.0);
        startGame();
        ATStandIn.loadError.clear();
        // Even so, slot one is returned rather than full.
        assertSame(ADRewardManager.getInstance(), AdVideoHelper.getInstance().getAdVideoService(ad("reward_video")));
        settle();
        // The pick also starts loads for the idle reward slots; with the errors cleared, both are
        // ready after settle.
        assertTrue(ADRewardManager.getInstance().checkAdStatus().isReady());
        assertTrue(ADRewardManager2.getInstance().checkAdStatus().isReady());
    }

    @Test
    public void biddingClosedAlwaysGivesSlotOne() throws Exception {
        // A config reply with biddingOpen false turns off the ecpm comparison, so slot two's 99 is
        // ignored.
        answer("check/conf", "{\"code\":\"0\",\"biddingOpen\":false}");
        ATStandIn.ecpm.put(REWARD2, 99.0);
        startGame();
        assertSame(ADRewardManager.getInstance(), AdVideoHelper.getInstance().getAdVideoService(ad("reward_video")));
    }

    @Test
    public void ecpmStatisticsKeepLifetimeAndDailyFigures() throws Exception {
        // The gate reply supplies deepmode, ltv0 and cpm; with it the first play's ecpm is passed
        // on, as the DEEP_CPM:1_10.0 line shows.
        answer("gate/num/v3", "{\"code\":\"0\",\"data\":{\"deepmode\":\"2\",\"ltv0\":1,\"cpm\":\"5\"}}");
        startGame();
        AdVideoHelper helper = AdVideoHelper.getInstance();
        // Plays of 10, 0 and 4: the zero is not counted, so the count is 2, the average is
        // (10+4)/2 = 7, and ARPU is the sum, 14.
        helper.onVideoPlay(10);
        helper.onVideoPlay(0);
        helper.onVideoPlay(4);
        settle();
        assertEquals(2, DataCenter.getInt("ECPM_COUNT", 0));
        assertEquals(7f, DataCenter.getFloat("ECPM_AVG", 0), 0.001);
        assertEquals(14f, DataCenter.getFloat("ECPM_ARPU", 0), 0.001);
        assertTrue("handed to DeepService", out().contains("DEEP_CPM:1_10.0"));
        assertEquals(2, helper.getDailyECPMCount());
        assertEquals(7f, helper.getDailyECPMAVG(), 0.001);

        // Storing an older date under ECPM_DAILY_DATE makes the daily figures read as a fresh day.
        DataCenter.putString("ECPM_DAILY_DATE", "20-01-01");
        assertEquals("a new day starts from zero", 0, helper.getDailyECPMCount());
        helper.onVideoPlay(6);
        assertEquals(1, helper.getDailyECPMCount());
        // clearDailyVideo zeroes only the daily figures; the lifetime count keeps all three
        // counted plays: 10, 4 and 6.
        helper.clearDailyVideo();
        assertEquals(0, helper.getDailyECPMCount());
        assertEquals(0f, helper.getDailyECPMAVG(), 0.001);
        assertEquals(3, DataCenter.getInt("ECPM_COUNT", 0));
    }

    @Test
    public void gameStartLoadsEverySlotAndStartsTheServices() throws Exception {
        Activity game = startGame().get();
        // The game start stores the main activity that the bidding and showAd checks depend on.
        assertSame(game, AdVideoHelper.mainActivity.get());
        assertTrue(ADRewardManager.getInstance().checkAdStatus().isReady());
        assertTrue(ADRewardManager2.getInstance().checkAdStatus().isReady());
        assertTrue(ADFullManager.getInstance().checkAdStatus().isReady());
        assertTrue(ADInterstitialManager.getInstance().checkAdStatus().isReady());
        assertNotNull(ADNativeManager.getInstance().getNativeAd(game, 1));
        assertNotNull(find(content(game), ATBannerView.class));
        // Each start-up action is posted exactly once.
        for (String action : new String[]{"check/conf", "gate/num/v3", "monster/conf", "withdraw/v3/items"}) {
            assertEquals(action, 1, posts(action));
        }
    }

    @Test
    public void bannerStaysOffWhenTheConfigClosesIt() throws Exception {
        // A stored InitConfigService config with bannerOpen false keeps the banner out of the
        // content view.
        DataCenter.putString("CONFIG_InitConfigService", "{\"code\":\"0\",\"bannerOpen\":false}");
        Activity game = startGame().get();
        assertNull(find(content(game), ATBannerView.class));
    }

    @Test
    public void splashReadyLoadsSlotOne() throws Exception {
        // onSplashReady loads only slot one; slot two's checkAdStatus is still null because
        // nothing loaded it.
        AdVideoHelper.getInstance().onSplashReady(org.robolectric.Robolectric.buildActivity(Activity.class).get());
        settle();
        assertTrue(ADRewardManager.getInstance().checkAdStatus().isReady());
        assertNull(ADRewardManager2.getInstance().checkAdStatus());
    }

    @Test
    public void showAdReportsPlayOverErrorAndCoolDown() throws Exception {
        Calls none = new Calls();
        // Before any game start there is no main activity, so showAd reports only onAdError.
        XSAdSdk.showAd(ad("reward_video"), none);
        assertEquals("no main activity", List.of("onAdError"), none.seen);

        startGame();
        Calls video = new Calls();
        XSAdSdk.showAd(ad("reward_video"), video);
        settle();
        assertEquals(List.of("onAdPlay", "onAdOver"), video.seen);

        // The interstitial request is served by the full placement here, so that placement's play
        // error yields onAdError.
        ATStandIn.playError.put(FULL, "3003");
        Calls failing = new Calls();
        XSAdSdk.showAd(ad("interstitial"), failing);
        settle();
        assertEquals(List.of("onAdError"), failing.seen);

        ATStandIn.playError.clear();
        Calls first = new Calls();
        XSAdSdk.showAd(ad("interstitial"), first);
        settle();
        assertEquals(List.of("onAdPlay", "onAdOver"), first.seen);
        Calls second = new Calls();
        // A second interstitial right after a finished one gets onAdCD at once, without waiting
        // for settle.
        XSAdSdk.showAd(ad("interstitial"), second);
        assertEquals(List.of("onAdCD"), second.seen);
        // ERROR_NO_FILL counts as a mind error, while a load error code such as 2001 does not.
        assertTrue(XSAdSdk.isMindError(XSAdSdk.ERROR_NO_FILL));
        assertFalse(XSAdSdk.isMindError("2001"));
    }
}
