/*
 * Tests the reward popup that the SDK puts on the game activity. Each test stores a check/conf
 * answer carrying the afterad chance, starts the game and asks RewardPopup to show a 500 reward
 * for source 7. It then waits for the SDK's background work and looks the popup up in the
 * activity's content view. Assertions read the popup's text views, its native ad (reached through
 * a private field) and the lines the SDK printed. Some tests first set ATStandIn tables so that
 * the native ad fails to load or interstitials carry an eCPM.
 */
package com.valrera.android;

import android.widget.TextView;

import com.anythink.core.api.ATStandIn;
import com.anythink.nativead.api.ATNativeAdView;
import com.anythink.nativead.api.NativeAd;
import com.unity3d.player.UnityPlayerActivity;
import com.valrera.android.dgp.R;
import com.valrera.android.sdk.manager.ADNativeManager;
import com.valrera.android.sdk.manager.AdVideoHelper;
import com.valrera.android.xsbusi.database.DataCenter;
import com.valrera.android.xsbusi.gamemodule.RedPacketRewardConfig;
import com.valrera.android.xsbusi.view.RewardPopup;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class RewardPopupTest extends SdkTestBase {
    /**
     * Set by show() so that a test can drive the game's pause, resume and destroy while the popup
     * is up.
     */
    private ActivityController<UnityPlayerActivity> game;

    /**
     * Builds a reward config with only the source id set; the id 7 used by these tests is what
     * appears in the "RewardPopup:7" event line.
     */
    private static RedPacketRewardConfig source(int id) {
        RedPacketRewardConfig config = new RedPacketRewardConfig();
        config.sourceId = id;
        return config;
    }

    /**
     * Reads the popup's private mNativeAd field by reflection, so a test can follow the ad's state
     * without an accessor; it yields null when the popup holds no ad.
     */
    private static NativeAd nativeAd(RewardPopup popup) throws Exception {
        Field field = RewardPopup.class.getDeclaredField("mNativeAd");
        field.setAccessible(true);
        return (NativeAd) field.get(popup);
    }

    /**
     * Starts the game with that interstitial chance in its config, then shows the popup.
     */
    private RewardPopup show(String afterad) throws Exception {
        // The answer has to exist before startGame(), whose start-up work fetches check/conf;
        // afterad is spliced in unquoted, so callers pass a JSON number such as "0" or "100".
        answer("check/conf", "{\"code\":\"0\",\"afterad\":" + afterad + "}");
        game = startGame();
        RewardPopup.showRewardPopup(source(7), 500);
        settle();
        // Null here means no RewardPopup was added under the activity's content view.
        return find(content(game.get()), RewardPopup.class);
    }

    @Test
    public void rewardPopupShowsTheRewardTheBalanceAndTheNativeAd() throws Exception {
        // The balance is stored before the game starts; the test expects the amount 12345 to be
        // shown as 1.23 in tvCrashTip.
        DataCenter.putString("CONFIG_GameDataService", "{\"amount\":12345}");
        RewardPopup popup = show("0");
        assertEquals("红包币 + 500", ((TextView) popup.findViewById(R.id.tvReward)).getText().toString());
        assertEquals("可兑换1.23元", ((TextView) popup.findViewById(R.id.tvCrashTip)).getText().toString());
        ATNativeAdView adView = popup.findViewById(R.id.adview);
        assertEquals("Ad YOUR_NATIVE_PLACEMENT_ID", ((TextView) adView.findViewById(R.id.tv_ad_title)).getText().toString());
        assertEquals("prepared", nativeAd(popup).state);
        assertEquals(ADNativeManager.NATIVE_AD_HEIGHT, popup.findViewById(R.id.fakeAdview).getLayoutParams().height);
        assertTrue(out().contains("OnEvent: RewardPopup:7"));

        // The game's lifecycle reaches the ad: pausing and resuming the activity switch the ad's
        // state from "prepared" to "paused" to "resumed".
        game.pause();
        assertEquals("paused", nativeAd(popup).state);
        game.resume();
        assertEquals("resumed", nativeAd(popup).state);
        // The ad is captured before the click so its state can still be checked after the popup
        // has left the view tree.
        NativeAd ad = nativeAd(popup);
        popup.performClick();
        assertNull(find(content(game.get()), RewardPopup.class));
        assertEquals("destroyed", ad.state);
    }

    @Test
    public void gameDestroyDismissesAPopupWithoutANativeAd() throws Exception {
        // A load error on the native placement leaves the popup with no ad and an empty ad view;
        // destroying the game must still detach the popup.
        ATStandIn.loadError.put("YOUR_NATIVE_PLACEMENT_ID", "4001");
        RewardPopup popup = show("0");
        assertNull(nativeAd(popup));
        assertEquals(0, ((ATNativeAdView) popup.findViewById(R.id.adview)).getChildCount());
        game.pause().stop().destroy();
        assertNull(popup.getParent());
    }

    /**
     * How many interstitials play after a popup when the config gives that chance.
     */
    private int interstitialsAfterPopup(String afterad) throws Exception {
        // An eCPM of 8.0 on the interstitial placement makes a played interstitial count in
        // getDailyECPMCount, which is how this helper counts interstitials.
        ATStandIn.ecpm.put("YOUR_INTERSTITIAL_PLACEMENT_ID", 8.0);
        show(afterad);
        // Moves the main looper's clock by 1000 ms so that anything the popup scheduled after
        // showing gets to run.
        advance(1000);
        return AdVideoHelper.getInstance().getDailyECPMCount();
    }

    @Test
    public void interstitialNeverFollowsAtChanceZero() throws Exception {
        assertEquals(0, interstitialsAfterPopup("0"));
    }

    @Test
    public void interstitialAlwaysFollowsAtChanceHundred() throws Exception {
        assertEquals(1, interstitialsAfterPopup("100"));
    }

    @Test
    public void nothingShowsWithoutTheGame() throws Exception {
        // No startGame() here, so there is no game activity and the popup's event line is never
        // printed.
        RewardPopup.showRewardPopup(source(7), 500);
        settle();
        assertFalse(out().contains("RewardPopup:7"));
    }
}
