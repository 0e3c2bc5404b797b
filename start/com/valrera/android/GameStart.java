/*
 * One JUnit test drives the app's screens in a fixed order: the Unity activity, the leaderboard
 * popup, a rewarded-video request, a reward popup and the download task page. After each step that
 * posts work, settle() lets the main looper run what is queued and gives other threads time to
 * post their results. Only then does shot() draw the activity's window into a bitmap and save it.
 * The server is started before any activity and stopped in a finally block, so it is stopped even
 * when a step throws.
 */
package com.valrera.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.unity3d.player.UnityPlayerActivity;
import com.valrera.android.sdk.bean.AdData;
import com.valrera.android.xsbusi.XSAdSdk;
import com.valrera.android.xsbusi.gamemodule.RedPacketRewardConfig;
import com.valrera.android.xsbusi.view.RankHelper;
import com.valrera.android.xsbusi.view.RewardPopup;
import com.valrera.android.xsbusi.view.task.DownloadActivity;

import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app under Robolectric against the game-server stand-in on this machine
 * (port 8080, Constant.BASE_URL's default, answering from start/server), plays the game's part
 * and writes a PNG of each screen to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class GameStart {

    @Test
    public void start() throws Exception {
        GameServer server = new GameServer(new File("start/server"), 8080);
        server.start();
        try {
            // setup() runs create, start, resume and visible, so the decor view is attached and
            // laid out before shot() measures it.
            Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
            settle();
            shot(game, "1-game");

            RankHelper.showRankPopup();
            settle();
            shot(game, "2-leaderboard");
            game.findViewById(com.valrera.android.dgp.R.id.imv_close).performClick();

            AdData adData = new AdData();
            adData.setType("reward_video");
            adData.setSource("start");
            // The callbacks only print, so the run shows which outcome came but never fails on it,
            // and no screenshot is taken of the video.
            XSAdSdk.showAd(adData, new XSAdSdk.VideoRewardCallback() {
                @Override
                public void onAdPlay() {
                    System.out.println("game: video plays");
                }

                @Override
                public void onAdOver() {
                    System.out.println("game: video rewarded");
                }

                @Override
                public void onAdOver(String msg) {
                    System.out.println("game: video over " + msg);
                }

                @Override
                public void onAdError() {
                    System.out.println("game: video failed");
                }

                @Override
                public void onAdCD() {
                    System.out.println("game: video cooling down");
                }
            });
            settle();

            RedPacketRewardConfig config = new RedPacketRewardConfig();
            config.sourceId = 7;
            RewardPopup.showRewardPopup(config, 500);
            settle();
            shot(game, "3-reward-popup");

            // The task page is built directly from an explicit Intent, with the game as its
            // context, rather than reached through any click in the game.
            Activity tasks = Robolectric.buildActivity(DownloadActivity.class,
                    new Intent(game, DownloadActivity.class)).setup().get();
            settle();
            shot(tasks, "4-task-page");
        } finally {
            server.stop();
        }
    }

    /**
     * Each of the 40 passes moves Robolectric's main-looper clock on by 100 ms, running every task
     * due by then, and then sleeps 25 ms of real time. One call therefore covers 4 s of app time
     * and about 1 s of wall time for threads outside the looper.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(25);
        }
    }

    private static void shot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The decor view spans the whole window, so with the configured 360x640 dp screen at
        // xxhdpi (3x) the bitmap is up to 1080x1920 pixels. createBitmap throws if the view has
        // not been laid out and its size is still zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screens/" + name + ".png");
    }
}
