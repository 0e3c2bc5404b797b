/*
 * Tests the SDK's services against the local server: signing and failure paths in
 * HttpRequestHelper, config fetching and keeping in InitConfigService and DeepService,
 * keyboard-triggered reports in AdMonsterService, and the coin account in GameDataService.
 * Services come from ServiceManager, which the base class empties before each test. A new instance
 * built with new stands for the app after a restart, reading what DataCenter kept. Most checks
 * count the server's recorded requests or look for lines the SDK printed.
 */
package com.valrera.android;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.valrera.android.sdk.manager.AdVideoHelper;
import com.valrera.android.sdk.manager.TipPopup;
import com.valrera.android.sdk.manager.TrackingIOHelper;
import com.valrera.android.sdk.utils.Panda;
import com.valrera.android.xsbusi.ServiceManager;
import com.valrera.android.xsbusi.XSBusi;
import com.valrera.android.xsbusi.database.DataCenter;
import com.valrera.android.xsbusi.network.HttpRequestHelper;
import com.valrera.android.xsbusi.module.BaseRespBean;
import com.valrera.android.xsbusi.service.AdMonsterService;
import com.valrera.android.xsbusi.service.BaseService;
import com.valrera.android.xsbusi.service.DeepService;
import com.valrera.android.xsbusi.service.GameDataService;
import com.valrera.android.xsbusi.service.InitConfigService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ServiceTest extends SdkTestBase {

    /**
     * Records "ok " plus the response body, or "error", from whichever callback runs, and blocks
     * through await() until one of them has run.
     */
    private AtomicReference<String> post(String action, String body) throws Exception {
        final AtomicReference<String> result = new AtomicReference<>();
        HttpRequestHelper.post(action, body, new HttpRequestHelper.RequestCallback() {
            @Override
            public void onRequestOk(String responseText) {
                result.set("ok " + responseText);
            }

            @Override
            public void onRequestError() {
                result.set("error");
            }
        });
        await(() -> result.get() != null);
        return result;
    }

    @Test
    public void signedPostSendsTheBodyAndItsSignature() throws Exception {
        answer("echo", "{\"code\":\"0\"}");
        // The body is sent unchanged, but the sign covers its keys in sorted order, each followed
        // by its value: {"b":2,"a":"x"} gives "axb2timestamp" plus the timestamp header. Signing
        // the same body with its keys reordered gives the same result, so the key order never
        // changes the sign.
        assertEquals("ok {\"code\":\"0\"}", post("echo", "{\"b\":2,\"a\":\"x\"}").get());
        assertEquals("echo {\"b\":2,\"a\":\"x\"}", server.requests.get(0));
        long timestamp = Long.parseLong(server.lastHeaders.getFirst("timestamp"));
        assertEquals(Panda.panda2("axb2timestamp" + timestamp), server.lastHeaders.getFirst("sign"));
        assertEquals(HttpRequestHelper.getSign("{\"a\":\"x\",\"b\":2}", timestamp), server.lastHeaders.getFirst("sign"));
        // "missing" has no answer file and gets the error callback; once the server is stopped, a
        // plain echo request reaches the same callback.
        assertEquals("error", post("missing", "{}").get());
        server.stop();
        assertEquals("error", post("echo", "{}").get());
    }

    @Test
    public void initConfigGivesDefaultsThenTheServersValuesKeptAcrossRestarts() throws Exception {
        InitConfigService service = ServiceManager.getService(InitConfigService.class);
        // These are the values before any fetch: 100, 40, and banner and tasks open.
        assertEquals(100, service.getRandomAfter());
        assertEquals(40, service.getFullInterval());
        assertTrue(service.isBannerOpen());
        assertTrue(service.getTaskOpen());
        answer("check/conf", "{\"code\":\"0\",\"afterad\":30,\"fullInterval\":12,\"bannerOpen\":false,"
                + "\"taskOpen\":false,\"deepHours\":10,\"deepCPMHour\":5}");
        service.checkConfigUpdate();
        settle();
        assertEquals(30, service.getRandomAfter());
        assertEquals(12, service.getFullInterval());
        assertFalse(service.isBannerOpen());
        assertEquals(10, service.getDeepHours());
        assertEquals(1, posts("check/conf"));
        // A second call right after a successful fetch posts nothing, so the count stays at 1.
        service.checkConfigUpdate();
        settle();
        assertEquals("fresh config is not fetched again", 1, posts("check/conf"));

        // A new instance reads 30 without any fetch, so the fetched config was stored.
        assertEquals(30, new InitConfigService().getRandomAfter());
        // Once deep mode is "2", getDeepHours returns deepCPMHour (5) in place of deepHours (10).
        deep("{\"deepmode\":\"2\"}");
        assertEquals("deep mode CPM has its own hours", 5, service.getDeepHours());
    }

    @Test
    public void serverErrorAndNetworkFailureReachTheirCallbacks() throws Exception {
        final StringBuilder seen = new StringBuilder();
        // The handler writes one mark per callback, so the joined string shows which path each
        // request took: code "0" reaches success, any other code reaches the server-error path
        // with its msg, and no answer reaches fail.
        BaseService.RequestHandler<BaseRespBean> handler = new BaseService.RequestHandler<BaseRespBean>() {
            @Override
            public void onPostRequestSuccess(String action, BaseRespBean body, String json) {
                seen.append("ok ").append(body.code).append(";");
            }

            @Override
            public void onPostRequestFail(String action, int code, String msg) {
                seen.append("fail;");
            }

            @Override
            public void onPostRequestServerError(String action, String code, String msg) {
                seen.append("server ").append(code).append(" ").append(msg).append(";");
            }
        };
        GameDataService service = ServiceManager.getService(GameDataService.class);
        answer("a", "{\"code\":\"0\"}");
        answer("b", "{\"code\":\"500\",\"msg\":\"busy\"}");
        service.postRequest("a", new HashMap<>(), handler);
        settle();
        service.postRequest("b", new HashMap<>(), handler);
        settle();
        service.postRequest("c", new HashMap<>(), handler);
        settle();
        assertEquals("ok 0;server 500 busy;fail;", seen.toString());
        // The map passed in was empty, so phoneId must have been added by the service.
        assertTrue("requests carry the device", lastPost("a").contains("\"phoneId\""));

        // A config answer with a non-zero code is not applied, so the default 100 stays.
        answer("check/conf", "{\"code\":\"500\",\"afterad\":30}");
        InitConfigService config = ServiceManager.getService(InitConfigService.class);
        config.checkConfigUpdate();
        settle();
        assertEquals(100, config.getRandomAfter());
    }

    @Test
    public void fissionChannelHasNoTasks() throws Exception {
        // Sets the app's CHANNEL meta-data in Robolectric's package info; with this channel, tasks
        // stay off even though the server answers taskOpen true.
        shadowOf(XSBusi.context.getPackageManager()).getInternalMutablePackageInfo(XSBusi.context.getPackageName())
                .applicationInfo.metaData.putString("CHANNEL", "KM-FISSION-01-abc");
        answer("check/conf", "{\"code\":\"0\",\"taskOpen\":true}");
        InitConfigService service = ServiceManager.getService(InitConfigService.class);
        service.checkConfigUpdate();
        settle();
        assertFalse(service.getTaskOpen());
    }

    private DeepService deep(String data) throws Exception {
        answer("gate/num/v3", "{\"code\":\"0\",\"data\":" + data + "}");
        DeepService service = ServiceManager.getService(DeepService.class);
        service.checkConfigUpdate();
        settle();
        return service;
    }

    /**
     * DeepService as a restart finds it, with this config kept from before.
     */
    private static DeepService stored(String data) {
        // Stores the config under CONFIG_DeepService before constructing, so no fetch is needed
        // and no request is made.
        DataCenter.putString("CONFIG_DeepService", "{\"code\":\"0\",\"data\":" + data + "}");
        return new DeepService();
    }

    @Test
    public void deepCpmModeReportsOnceAtTheThresholds() throws Exception {
        // CPM mode with ltv0 3 and cpm 10: in (1, 12) the count falls short, and in (3, 9) the cpm
        // does. (4, 12) passes both and reports KEY_EVENT:4 once.
        DeepService service = deep("{\"deepmode\":\"2\",\"ltv0\":3,\"cpm\":\"10\"}");
        service.onKeyCPM(1, 12);
        service.onKeyCPM(3, 9);
        assertFalse(out().contains("KEY_EVENT"));
        assertTrue(TrackingIOHelper.needReport());
        service.onKeyCPM(4, 12);
        settle();
        // Two posts: one from deep() and one refresh caused by the even count 4.
        assertEquals("even counts refresh the config first", 2, posts("gate/num/v3"));
        assertTrue(out().contains("KEY_EVENT:4"));
        assertFalse(TrackingIOHelper.needReport());
        service.onKeyCPM(5, 12);
        // Splitting on KEY_EVENT gives one more piece than there are matches, so 1 here means the
        // event was reported only once, while DEEP_CPM still prints for count 5.
        assertEquals(1, out().split("KEY_EVENT").length - 1);
        assertTrue(out().contains("DEEP_CPM:5_12.0"));
    }

    @Test
    public void deepArpuModeReportsAtTheThresholds() throws Exception {
        // ARPU mode with threshold 0.5 at count 3: 0.4 reports nothing and 0.6 reports
        // KEY_EVENT:3.
        DeepService service = deep("{\"deepmode\":\"3\",\"arpu_ltv\":3,\"arpu\":\"0.5\"}");
        service.onKeyARPU(3, 0.4f);
        assertFalse(out().contains("KEY_EVENT"));
        service.onKeyARPU(3, 0.6f);
        assertTrue(out().contains("KEY_EVENT:3"));
    }

    @Test
    public void deepLevelModePostsTheLevelAndReportsAtTheThreshold() throws Exception {
        // Level mode posts each level as gateNumber; the key event comes only when level 5 is
        // reached.
        DeepService service = deep("{\"deepmode\":\"1\",\"level\":5}");
        service.onKeyLevel(4);
        settle();
        assertTrue(lastPost("gate/num/v3").contains("\"gateNumber\":4"));
        assertFalse(out().contains("KEY_EVENT"));
        service.onKeyLevel(5);
        settle();
        assertTrue(out().contains("KEY_EVENT:5"));
    }

    @Test
    public void deepModeNoneMissingThresholdAndExpiredWindowReportNothing() throws Exception {
        // Mode "0" prints no DEEP_ line for either call, and ltv0 0 in CPM mode prints none
        // either.
        DeepService service = stored("{\"deepmode\":\"0\",\"ltv0\":1,\"cpm\":\"1\"}");
        service.onKeyCPM(1, 5);
        service.onKeyLevel(9);
        assertFalse(out().contains("DEEP_"));
        service = stored("{\"deepmode\":\"2\",\"ltv0\":0,\"cpm\":\"1\"}");
        service.onKeyCPM(1, 5);
        assertFalse(out().contains("DEEP_"));
        // With ACTIVE_TIME 25 hours back, needReport is false: DEEP_CPM still prints, but no
        // KEY_EVENT is sent.
        DataCenter.putLong("ACTIVE_TIME", System.currentTimeMillis() - 25 * 3600000L);
        assertFalse(TrackingIOHelper.needReport());
        service = stored("{\"deepmode\":\"2\",\"ltv0\":1,\"cpm\":\"1\"}");
        service.onKeyCPM(1, 5);
        assertTrue(out().contains("DEEP_CPM:1_5.0"));
        assertFalse(out().contains("KEY_EVENT"));
    }

    @Test
    public void deepRefreshAnsweredWithoutDataReportsNothing() throws Exception {
        // The refresh triggered by count 4 gets an answer with no data, which leaves the service
        // in DEEP_MODE_NONE; the ARPU config answered the same way reports no key event.
        answer("gate/num/v3", "{\"code\":\"0\"}");
        DeepService service = stored("{\"deepmode\":\"2\",\"ltv0\":3,\"cpm\":\"10\"}");
        service.onKeyCPM(4, 12);
        settle();
        assertEquals(DeepService.DEEP_MODE_NONE, service.getDeepMode());
        service = stored("{\"deepmode\":\"3\",\"arpu_ltv\":3,\"arpu\":\"0.5\"}");
        service.onKeyARPU(4, 0.6f);
        settle();
        assertFalse(out().contains("KEY_EVENT"));
    }

    /**
     * Opens the soft keyboard on the activity: its window grows taller than what stays visible.
     */
    private static void keyboard(Activity activity) {
        // Lays the decor view out 2000 px taller than before and fires the global-layout
        // listeners, so the visible frame is far shorter than the root, as with an open keyboard.
        View root = activity.getWindow().getDecorView();
        root.layout(0, 0, root.getWidth(), root.getHeight() + 2000);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
    }

    private static String today() {
        // Same yy-MM-dd form as the stored dates; "20-01-01" below is a past day in this form.
        return new SimpleDateFormat("yy-MM-dd").format(new Date());
    }

    @Test
    public void keyboardOnAnOrdinaryActivityCountsAndReportsWithRetries() throws Exception {
        // Ten plays of 500 come before the keyboard, so the report line carries 10 and 500.0.
        startGame();
        for (int i = 0; i < 10; i++) {
            AdVideoHelper.getInstance().onVideoPlay(500);
        }
        // With today's date and count 3 stored, a keyboard on a plain Activity raises the count to
        // 4 and prints REPORT_MONSTER:4_10_500.0.
        DataCenter.putString("AD_MONSTER_DATE", today());
        DataCenter.putInt("AD_MONSTER_COUNT", 3);
        keyboard(Robolectric.buildActivity(Activity.class).setup().get());
        settle();
        assertEquals(4, DataCenter.getInt("AD_MONSTER_COUNT", 0));
        assertTrue(out().contains("REPORT_MONSTER:4_10_500.0"));
        assertTrue(out().contains("SOFT_POP:"));
        // monster/report has no answer yet, so each post fails; the three 3 s steps let the
        // retries run, and they stop at three attempts.
        advance(3000);
        advance(3000);
        advance(3000);
        assertEquals("three attempts", 3, posts("monster/report"));

        // A successful report with message "stop" clears the daily eCPM count and keeps the
        // message as the tip; a second report within the period posts nothing, leaving 4 posts.
        answer("monster/report", "{\"code\":\"0\",\"data\":{\"message\":\"stop\"}}");
        AdMonsterService service = ServiceManager.getService(AdMonsterService.class);
        service.reportMonster(1);
        settle();
        assertEquals(0, AdVideoHelper.getInstance().getDailyECPMCount());
        assertEquals("stop", service.getMonsterTip());
        service.reportMonster(1);
        settle();
        assertEquals("not again within the report period", 4, posts("monster/report"));
    }

    @Test
    public void keyboardOnTheGameIsWhiteListed() throws Exception {
        // A keyboard on the game's own activity leaves AD_MONSTER_COUNT at 0.
        ActivityController<?> game = startGame();
        keyboard(game.get());
        settle();
        assertEquals(0, DataCenter.getInt("AD_MONSTER_COUNT", 0));
    }

    @Test
    public void warningShowsOnTheGameAfterItResumesAndTheTipOnceUntilDestroyed() throws Exception {
        // Count 1 plus the keyboard gives 2. After the game resumes and 1500 ms pass, a TipPopup
        // appears and WARNING_MONSTER:2_5_100.0 is printed, and clicking the popup removes it.
        answer("monster/conf", "{\"code\":\"0\",\"data\":{\"warnTip\":\"careful\"}}");
        ActivityController<?> game = startGame();
        for (int i = 0; i < 5; i++) {
            AdVideoHelper.getInstance().onVideoPlay(100);
        }
        DataCenter.putString("AD_MONSTER_DATE", today());
        DataCenter.putInt("AD_MONSTER_COUNT", 1);
        keyboard(Robolectric.buildActivity(Activity.class).setup().get());
        game.pause().resume();
        advance(1500);
        TipPopup tip = find(content(game.get()), TipPopup.class);
        assertNotNull(tip);
        assertTrue(out().contains("WARNING_MONSTER:2_5_100.0"));
        tip.performClick();
        assertNull(find(content(game.get()), TipPopup.class));

        // After a report returns "stop", the tip shows on the next resume and not on the one
        // after; onGameActivityDestroyed lets it show again.
        AdMonsterService service = ServiceManager.getService(AdMonsterService.class);
        answer("monster/report", "{\"code\":\"0\",\"data\":{\"message\":\"stop\"}}");
        service.reportMonster(1);
        settle();
        game.pause().resume();
        advance(1500);
        find(content(game.get()), TipPopup.class).performClick();
        game.pause().resume();
        advance(1500);
        assertNull("once", find(content(game.get()), TipPopup.class));
        service.onGameActivityDestroyed();
        game.pause().resume();
        advance(1500);
        assertNotNull(find(content(game.get()), TipPopup.class));
    }

    @Test
    public void coinAccountSyncsEveryChangeToTheGame() throws Exception {
        GameDataService service = ServiceManager.getService(GameDataService.class);
        // Starts the balance at 5000; onReward(3, 100) prints the new total 5100 and stores it, as
        // a new instance reading 5100 shows.
        service.init("5000");
        service.onReward(3, 100);
        assertTrue(out().contains("beans_add_sync:{\"addAmount\":100,\"userAmount\":5100}"));
        assertEquals(5100, new GameDataService().getAmount());
        service.onWithdraw(50);
        // This overload sets the balance to 1000 and reports -20; onTaskReward(300) then brings it
        // to 1300.
        service.onWithdraw(20, 1000);
        assertTrue(out().contains("beans_add_sync:{\"addAmount\":-20,\"userAmount\":1000}"));
        service.onTaskReward(300);
        assertTrue(out().contains("redpacket_got:"));
        assertEquals(1300, service.getAmount());

        // Today's gain counts only onReward: 100 for source 3, plus 7 from source 4, makes 107 in
        // total; the task reward and withdrawals are not in it. An older stored date resets both
        // to 0.
        service.onReward(4, 7);
        assertEquals(100, GameDataService.getTodayGain(3));
        assertEquals(107, GameDataService.getTodayGain());
        DataCenter.putString(GameDataService.RED_BEANS_GAIN_DATE, "20-01-01");
        assertEquals("a new day starts from zero", 0, GameDataService.getTodayGain(3));
        assertEquals(0, GameDataService.getTodayGain());
    }

    @Test
    public void rtRewardsAreCachedAndPostedOnAFastNetwork() throws Exception {
        GameDataService service = ServiceManager.getService(GameDataService.class);
        // RT rewards add up in a cache, 40 + 60 = 100, until a sync posts them.
        service.onRTReward(1, 40);
        service.onRTReward(1, 60);
        assertEquals(100, service.getCachedRTReward());
        ConnectivityManager cm = (ConnectivityManager) XSBusi.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Over this mobile connection, syncUserAccount posts nothing.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 3, true, NetworkInfo.State.CONNECTED));
        service.syncUserAccount();
        settle();
        assertEquals("slow network waits", 0, posts("red/beans"));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // On Wi-Fi the post is made, but with no answer it fails and the cached 100 stays.
        service.syncUserAccount();
        settle();
        assertEquals("a failed post keeps the coins", 100, service.getCachedRTReward());
        answer("red/beans", "{\"code\":\"0\"}");
        service.syncUserAccount();
        settle();
        // Once answered, the post carries amount 100 with type 23, and the cache drops to 0.
        assertTrue(lastPost("red/beans").contains("\"amount\":100"));
        assertTrue(lastPost("red/beans").contains("\"type\":23"));
        assertEquals(0, service.getCachedRTReward());
    }

    @Test
    public void bindUserInfoPostsUntilItSucceeds() throws Exception {
        GameDataService service = ServiceManager.getService(GameDataService.class);
        // The returned user JSON has a userId even though the first post fails for want of an
        // answer.
        String user = service.bindUserInfo("t1");
        settle();
        assertTrue(user.contains("\"userId\""));
        answer("tfj/user", "{\"code\":\"0\"}");
        service.bindUserInfo("t1");
        settle();
        service.bindUserInfo("t1");
        settle();
        // Second call succeeds and third posts nothing, so two posts total.
        assertEquals(2, posts("tfj/user"));
        assertTrue(lastPost("tfj/user").contains("\"tfjId\":\"t1\""));
    }

    @Test
    public void redPacketRewardPaysTheStagedRewardOnce() throws Exception {
        answer("withdraw/v3/items", "{\"code\":\"0\",\"data\":[{\"amount\":3000}]}");
        startGame();
        GameDataService service = ServiceManager.getService(GameDataService.class);
        // Stages 300. onRedPacketReward(5) pays it once and a repeat returns 0, and today's gain
        // for source 5 becomes 300. With 2000 as the second value, below the 3000 item, no
        // withdraw_redot line appears.
        service.onVideoReward(300, 2000);
        assertEquals(300, service.onRedPacketReward(5));
        assertFalse(out().contains("withdraw_redot"));
        assertEquals(0, service.onRedPacketReward(5));
        assertEquals(300, GameDataService.getTodayGain(5));
        // With 3000 as the second value, matching the item amount, the next payout prints
        // withdraw_redot.
        service.onVideoReward(100, 3000);
        service.onRedPacketReward(5);
        assertTrue(out().contains("withdraw_redot"));
    }
}
