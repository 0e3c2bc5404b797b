/*
 * Tests the leaderboard popups the game opens through RankHelper: the main board, yesterday's
 * board, the tip, the withdraw popup and the WeChat bind. Each test sets the user/active/v2 reply
 * and opens a popup. It then reads the topmost view in the game's content along with toasts,
 * posted requests, and UnityNative's registration flag and rank cache.
 */
package com.valrera.android;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.anythink.core.api.ATStandIn;
import com.valrera.android.dgp.R;
import com.valrera.android.sdk.manager.AdVideoHelper;
import com.valrera.android.sdk.utils.UnityNative;
import com.valrera.android.xsbusi.view.RankHelper;
import com.valrera.android.xsbusi.view.RankPopup;
import com.valrera.android.xsbusi.view.RankTipPopup;
import com.valrera.android.xsbusi.view.RankWithdrawPopup;
import com.valrera.android.xsbusi.view.RankYdPopup;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RankTest extends SdkTestBase {
    /**
     * Four rows: Alice has a fractional point and an amount, Bob and Carol have points only, and
     * Dave has neither, to exercise rounding and defaults.
     */
    private static final String ROWS = "\"actives\":[{\"nickName\":\"Alice\",\"point\":\"356.4\",\"mamont\":\"120\"},"
            + "{\"nickName\":\"Bob\",\"point\":\"300\"},{\"nickName\":\"Carol\",\"point\":\"250\"},{\"nickName\":\"Dave\"}]";

    private Activity game;

    private void rank(String data) throws Exception {
        // Wraps the given fields into a reply with code 0.
        answer("user/active/v2", "{\"code\":\"0\",\"data\":{" + data + "}}");
    }

    /**
     * The popup on top of the game, as the game's call opened it.
     */
    private View top() {
        ViewGroup content = (ViewGroup) content(game);
        // The popup is the first child of the view most recently added to the content.
        return ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);
    }

    private View openRank() throws Exception {
        RankHelper.showRankPopup();
        settle();
        return top();
    }

    private static String text(View popup, int id) {
        return ((TextView) popup.findViewById(id)).getText().toString();
    }

    private static boolean shown(View popup, int id) {
        return popup.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void leaderboardShowsTheRowsAndTheUsersRank() throws Exception {
        rank("\"vxed\":true,\"myPoint\":\"120\",\"myNum\":5,\"myAmount\":\"8.5\",\"tdAmount\":\"1000\"," + ROWS);
        game = startGame().get();
        View popup = openRank();
        assertTrue(popup instanceof RankPopup);
        // The main board requests type 1; yesterday's board requests type 2.
        assertTrue(lastPost("user/active/v2").contains("\"type\":1"));
        assertEquals("1000元", text(popup, R.id.tv_bonus));
        assertEquals("5", text(popup, R.id.tv_myRank));
        assertEquals("预估奖励8.5元 明日可提现", text(popup, R.id.tv_expect_money));
        RecyclerView list = popup.findViewById(R.id.rv_rank);
        assertEquals(4, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        // Top rows show a rank image instead of a number, while row four shows the digit 4.
        assertTrue(shown(first, R.id.imv_rank_num));
        assertFalse(shown(first, R.id.tv_rank_num));
        assertEquals("Alice", text(first, R.id.tv_name));
        // 356.4 shows as 356, so the fraction is dropped.
        assertEquals("356", text(first, R.id.tv_active));
        assertEquals("120元", text(first, R.id.tv_money));
        View fourth = list.getAdapter().getView(3, null, list);
        assertFalse(shown(fourth, R.id.imv_rank_num));
        assertEquals("4", text(fourth, R.id.tv_rank_num));
        // A missing point and amount show as 0 and 0元.
        assertEquals("0", text(fourth, R.id.tv_active));
        assertEquals("0元", text(fourth, R.id.tv_money));
        assertFalse(shown(popup, R.id.tv_noData));

        popup.findViewById(R.id.imv_yesterday).performClick();
        settle();
        assertTrue(top() instanceof RankYdPopup);
        top().findViewById(R.id.imv_close).performClick();
        popup.findViewById(R.id.imv_close).performClick();
        assertNull(find(content(game), RankPopup.class));
    }

    @Test
    public void leaderboardTextFollowsPointsRankAndBind() throws Exception {
        game = startGame().get();
        rank("\"vxed\":true,\"myPoint\":\"50\",\"myNum\":9," + ROWS);
        View popup = openRank();
        // 50 points is under the 100 mark, so the rank reads "--" despite myNum 9.
        assertEquals("活跃度未达100", text(popup, R.id.tv_expect_money));
        assertEquals("--", text(popup, R.id.tv_myRank));
        rank("\"vxed\":true,\"myPoint\":\"150\",\"myNum\":130," + ROWS);
        popup = openRank();
        // Rank 130 with 150 points reads as 30 places short.
        assertEquals("还差30名即可获得大额奖励", text(popup, R.id.tv_expect_money));
        // When the user is not bound, 0 points hides the bind button, while 20 points shows it.
        rank("\"vxed\":false,\"myPoint\":\"0\"," + ROWS);
        popup = openRank();
        assertFalse(shown(popup, R.id.imv_bind_wx));
        assertEquals("未进入榜单，多看视频，明日可提现", text(popup, R.id.tv_expect_money));

        rank("\"vxed\":false,\"myPoint\":\"20\"," + ROWS);
        popup = openRank();
        assertEquals("未绑定微信，无法参与排名", text(popup, R.id.tv_expect_money));
        assertTrue(shown(popup, R.id.imv_bind_wx));
        long before = posts("user/active/v2");
        // Binding registers the user and reloads the board exactly once.
        popup.findViewById(R.id.imv_bind_wx).performClick();
        settle();
        assertTrue(UnityNative.hasRegister());
        assertEquals("a completed bind reloads", before + 1, posts("user/active/v2"));
    }

    @Test
    public void leaderboardShowsNoDataForAnEmptyListAServerCodeOrAnError() throws Exception {
        game = startGame().get();
        // An empty list, a non-zero code and a failed request each show no data; only the failure
        // adds a toast.
        rank("\"vxed\":true,\"actives\":[]");
        assertTrue(shown(openRank(), R.id.tv_noData));
        answer("user/active/v2", "{\"code\":\"1\"}");
        assertTrue(shown(openRank(), R.id.tv_noData));
        new java.io.File(folder.getRoot(), "user_active_v2.json").delete();
        assertTrue(shown(openRank(), R.id.tv_noData));
        assertEquals("未获取到数据,请重试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tipPopupOpensFromTheTipButtonAndClosesAlone() throws Exception {
        rank("\"vxed\":true," + ROWS);
        game = startGame().get();
        openRank().findViewById(R.id.imv_rank_tip).performClick();
        settle();
        assertTrue(top() instanceof RankTipPopup);
        // Closing the tip leaves the main board open beneath it.
        top().findViewById(R.id.imv_close).performClick();
        assertNull(find(content(game), RankTipPopup.class));
        assertNotNull(find(content(game), RankPopup.class));
    }

    @Test
    public void withdrawPopupBindsFirstThenWithdraws() throws Exception {
        // canWithdraw with withdrawed false makes opening the board also open the withdraw popup
        // on top.
        rank("\"vxed\":true,\"canWithdraw\":true,\"withdrawed\":false," + ROWS);
        game = startGame().get();
        openRank();
        View popup = top();
        assertTrue("opens when allowed and not done", popup instanceof RankWithdrawPopup);
        // The first click only registers the user; no withdraw is posted.
        popup.findViewById(R.id.imv_bg).performClick();
        settle();
        assertTrue(UnityNative.hasRegister());
        assertEquals(0, posts("withdraw"));

        answer("withdraw", "{\"code\":\"1\"}");
        popup.findViewById(R.id.imv_bg).performClick();
        settle();
        // The post carries types 17 and a blackBox value.
        assertTrue(lastPost("withdraw").contains("\"types\":17"));
        assertTrue(lastPost("withdraw").contains("\"blackBox\":\"blackbox-"));
        assertEquals("请重试", ShadowToast.getTextOfLatestToast());
        assertFalse(RankHelper.isWithdrawed);

        // Codes 0 and 100025 both count as withdrawn, clear isCanWithdraw and close the popup.
        for (String code : new String[]{"0", "100025"}) {
            RankHelper.isWithdrawed = false;
            RankHelper.showRankWithdrawPopup();
            settle();
            answer("withdraw", "{\"code\":\"" + code + "\"}");
            top().findViewById(R.id.imv_bg).performClick();
            settle();
            assertTrue(RankHelper.isWithdrawed);
            assertFalse(RankHelper.isCanWithdraw);
            assertNull(find(content(game), RankWithdrawPopup.class));
        }
    }

    @Test
    public void yesterdayPopupCachesTheDayAndWithdraws() throws Exception {
        // myNum 0 shows as "--"; myAmount becomes the bonus text.
        rank("\"vxed\":true,\"myNum\":0,\"myAmount\":\"8.5\"," + ROWS);
        ATStandIn.ecpm.put("YOUR_FULL_PLACEMENT_ID", 5.0);
        game = startGame().get();
        RankHelper.isCanWithdraw = true;
        RankHelper.showRankYdPopup();
        settle();
        View popup = top();
        assertTrue(lastPost("user/active/v2").contains("\"type\":2"));
        assertEquals("8.5元", text(popup, R.id.tv_bonus));
        assertEquals("--", text(popup, R.id.tv_myRank));
        // The reply is cached together with its request time.
        assertTrue(UnityNative.getRankData().contains("\"lastYdReqTime\""));
        // One second after opening, an interstitial plays on the full placement's ecpm of 5 and
        // counts as a daily play.
        advance(1000);
        assertEquals("interstitial after 1 s", 1, AdVideoHelper.getInstance().getDailyECPMCount());

        assertTrue(shown(popup, R.id.bt_withdraw));
        popup.findViewById(R.id.bt_withdraw).performClick();
        settle();
        // The first click only signs in; withdrawing needs a second click.
        assertTrue("signs in first", UnityNative.hasRegister());
        assertEquals(0, posts("withdraw"));
        answer("withdraw", "{\"code\":\"0\",\"msg\":\"done\"}");
        popup.findViewById(R.id.bt_withdraw).performClick();
        settle();
        // Success disables the button and shows the reply's msg as a toast.
        assertFalse(popup.findViewById(R.id.bt_withdraw).isEnabled());
        assertTrue(RankHelper.isWithdrawed);
        assertEquals("done", ShadowToast.getTextOfLatestToast());

        long requests = posts("user/active/v2");
        RankHelper.showRankYdPopup();
        settle();
        // A second open on the same day reads the cache, and the button shows the withdrawn image.
        assertEquals("today's cache serves", requests, posts("user/active/v2"));
        assertEquals("shown as withdrawn", R.mipmap.ic_rank_already_withdraw,
                shadowOf(top().findViewById(R.id.bt_withdraw).getBackground()).getCreatedFromResId());
        // A lastYdReqTime of 1 belongs to an earlier day, so the board is fetched again.
        UnityNative.setRankData(UnityNative.getRankData().replaceAll("\"lastYdReqTime\":\\d+", "\"lastYdReqTime\":1"));
        RankHelper.showRankYdPopup();
        settle();
        assertEquals("yesterday's cache is fetched again", requests + 1, posts("user/active/v2"));
    }
}
