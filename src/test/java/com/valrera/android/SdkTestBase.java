/*
 * Base class for the SDK tests. Before each test it nulls the SDK's static state by reflection,
 * starts a GameServer on a temporary folder and points Constant.BASE_URL at it. It also tees
 * System.out into a buffer; after the test, System.out is restored and the server stopped. Server
 * answers are files written by answer(), one per action, and requests are read back through
 * posts() and lastPost(). Because the SDK works on background threads, settle(), advance() and
 * await() keep running the main looper and sleeping until no other thread is in app or Aria code,
 * or until a condition holds.
 */
package com.valrera.android;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.anythink.core.api.ATStandIn;
import com.arialyy.aria.core.Aria;
import com.tencent.mm.opensdk.WXLogin;
import com.unity3d.player.UnityPlayerActivity;
import com.valrera.android.sdk.manager.AdID;
import com.valrera.android.sdk.manager.AdVideoHelper;
import com.valrera.android.xsbusi.ServiceManager;
import com.valrera.android.xsbusi.XSAdSdk;
import com.valrera.android.xsbusi.service.Constant;
import com.valrera.android.xsbusi.view.RankHelper;
import com.valrera.android.xsbusi.view.task.DownloadActivity;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test on a fresh SDK (the app's statics cleared) against the game-server stand-in,
 * whose answers a test writes with answer(); what the SDK sends to the game is read from out().
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    /**
     * A fresh folder for each test, so answer files written by one test never reach the next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected GameServer server;
    protected String baseUrl;
    /**
     * Collects everything printed since the test began; out() returns all of it, so a contains()
     * check also matches lines printed earlier in the same test.
     */
    private final ByteArrayOutputStream captured = new ByteArrayOutputStream();
    private PrintStream stdout;

    @Before
    public void startServer() throws Exception {
        // Each listed manager class has its non-final, non-primitive statics set to null, dropping
        // whatever objects a previous test left there; primitive statics keep their values.
        for (String name : new String[]{"ADRewardManager", "ADRewardManager2", "ADFullManager", "ADInterstitialManager",
                "ADNativeManager", "ADBannerManager", "AdVideoHelper", "ADActivityInterstitialManager"}) {
            clearStatics(Class.forName("com.valrera.android.sdk.manager." + name));
        }
        clearStatics(Class.forName("com.valrera.android.sdk.utils.WxHandler"));
        clearStatics(Class.forName("com.valrera.android.xsbusi.view.task.DownloadUtil"));
        // ServiceManager keeps its services in this static map; emptying it stops getService from
        // handing out services created by an earlier test.
        staticMap(ServiceManager.class, "services").clear();
        ((java.util.List<?>) staticField(Aria.class, "listeners")).clear();
        // lastInterstitialClose is a primitive long, which clearStatics skips, so it is reset to 0
        // by hand.
        Field last = XSAdSdk.class.getDeclaredField("lastInterstitialClose");
        last.setAccessible(true);
        last.set(null, 0L);
        // These RankHelper flags are primitives too, so they are reset one by one as well.
        RankHelper.isWithdrawed = false;
        RankHelper.isCanWithdraw = false;
        RankHelper.WXBindObservable.getInstance().deleteObservers();
        DownloadActivity.isDownload = false;
        ATStandIn.ecpm.clear();
        ATStandIn.loadError.clear();
        ATStandIn.playError.clear();
        AdID.hashMapFull.clear();
        AdID.hashMapReward.clear();
        WXLogin.nickName = "WeChat user";
        // start() yields the address the SDK must call, so Constant.BASE_URL can only be set after
        // it.
        server = new GameServer(folder.getRoot(), 0);
        baseUrl = server.start();
        Constant.BASE_URL = baseUrl;
        stdout = System.out;
        // Output still reaches the console through the tee while a copy is kept; autoflush and
        // UTF-8 make out() see each printed line, including non-ASCII text, as soon as it is
        // written.
        System.setOut(new PrintStream(new TeeStream(stdout, captured), true, "UTF-8"));
    }

    @After
    public void stopServer() {
        // System.out is restored first, so output printed while the server stops is not captured.
        System.setOut(stdout);
        server.stop();
    }

    /**
     * Only static fields that are neither final nor primitive are nulled: primitives cannot hold
     * null, and a final static cannot be written this way.
     */
    private static void clearStatics(Class<?> cls) throws Exception {
        for (Field field : cls.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                    && !field.getType().isPrimitive()) {
                field.setAccessible(true);
                field.set(null, null);
            }
        }
    }

    private static Object staticField(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static Map<?, ?> staticMap(Class<?> cls, String name) throws Exception {
        return (Map<?, ?>) staticField(cls, name);
    }

    /**
     * The body the server stand-in answers action with.
     */
    protected void answer(String action, String json) throws Exception {
        // The file name is the action with each '/' turned into '_', for example check/conf
        // becomes check_conf.json in the folder root.
        Files.write(new File(folder.getRoot(), action.replace('/', '_') + ".json").toPath(),
                json.getBytes(StandardCharsets.UTF_8));
    }

    protected String out() {
        return new String(captured.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Requests are recorded as "action body"; matching on the action plus a space keeps
     * "check/conf" from also counting a longer action such as "check/conf2".
     */
    protected long posts(String action) {
        return server.requests.stream().filter(r -> r.startsWith(action + " ")).count();
    }

    /**
     * Scans every recorded request and keeps the last match, returning only its body after the
     * action and space, or null if the action was never posted.
     */
    protected String lastPost(String action) {
        String found = null;
        for (String request : server.requests) {
            if (request.startsWith(action + " ")) {
                found = request.substring(action.length() + 1);
            }
        }
        return found;
    }

    /**
     * The game's main activity started as Android starts the app's launcher, with its start-up
     * work done.
     */
    protected ActivityController<UnityPlayerActivity> startGame() throws Exception {
        // Robolectric's setup() takes the activity through create, start and resume; settle() then
        // lets the start-up requests finish.
        ActivityController<UnityPlayerActivity> game = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        settle();
        return game;
    }

    /**
     * Lets the SDK's requests and downloads come back and the main thread run what they posted.
     */
    protected static void settle() throws InterruptedException {
        // Stops after four rounds in a row (about 40 ms) find no other thread busy, or after 500
        // rounds at most; the final idle runs whatever the last background work posted.
        int quiet = 0;
        for (int i = 0; i < 500 && quiet < 4; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            quiet = inFlight() ? 0 : quiet + 1;
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Whether another thread is running the app's or the download library's code.
     */
    private static boolean inFlight() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            // The test thread is skipped because the tests themselves live under com.valrera, so
            // its own stack would always match.
            if (thread.getKey() == Thread.currentThread()) {
                continue;
            }
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith("com.valrera.") || frame.getClassName().startsWith("com.arialyy.")) {
                    return true;
                }
            }
        }
        return false;
    }

    protected static void advance(long millis) throws InterruptedException {
        // idleFor runs the main-looper tasks that fall due within the given time, and settle()
        // then waits for any background work those tasks started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 300 times at 10 ms each, about 3 s, running the main looper each time; if
        // the condition is still false, the test fails with "timed out".
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * The first view of the given class under root, or null.
     */
    protected static <T extends View> T find(View root, Class<T> cls) {
        // Depth-first and in child order, checking the root itself first, so the first match in
        // that order is returned.
        if (cls.isInstance(root)) {
            return cls.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static View content(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    /**
     * Copies each byte to both streams; write is synchronized so that threads printing at once
     * cannot split a byte between the two copies.
     */
    private static class TeeStream extends java.io.OutputStream {
        private final java.io.OutputStream a;
        private final java.io.OutputStream b;

        TeeStream(java.io.OutputStream a, java.io.OutputStream b) {
            this.a = a;
            this.b = b;
        }

        @Override
        public synchronized void write(int c) throws java.io.IOException {
            a.write(c);
            b.write(c);
        }
    }
}
