/*
 * Tests the download-task page end to end. A canned task-list reply feeds DownloadActivity, and
 * clicks on a row's status receive, download and install a task, claim a reward, or cancel.
 * Results are read from started intents, toasts, logged output, posted requests and UnityNative's
 * stored task list. The open helpers start a game first and set up install permission and an
 * installed package, and rows are built on demand through the list's adapter. Files in the test
 * folder supply the served download, and deleting a reply file there makes that request fail.
 */
package com.valrera.android;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.anythink.core.api.ATStandIn;
import com.valrera.android.dgp.R;
import com.valrera.android.sdk.manager.AdVideoHelper;
import com.valrera.android.sdk.permission.PermissionActivity;
import com.valrera.android.sdk.utils.UnityNative;
import com.valrera.android.xsbusi.ServiceManager;
import com.valrera.android.xsbusi.XSBusi;
import com.valrera.android.xsbusi.service.GameDataService;
import com.valrera.android.xsbusi.view.task.DownloadActivity;
import com.valrera.android.xsbusi.view.task.DownloadTipPopup;
import com.valrera.android.xsbusi.view.task.GetRewardPopup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DownloadTest extends SdkTestBase {
    /**
     * Controller for the open page, kept so tests can pause, resume or destroy it.
     */
    private ActivityController<DownloadActivity> page;

    private void tasks(String fruitName) throws Exception {
        // Five tasks: fruit to receive with a download address, Chess to claim, Cards done, one
        // for this app's own package, and one for a package that open installs. The pending tab
        // shows only the first two.
        answer("ptask/list", "{\"code\":\"0\",\"data\":{\"amount\":\"1200\",\"projectTasks\":["
                + "{\"id\":1,\"status\":0,\"packageName\":\"com.example.fruit\",\"reward\":300,\"name\":\"" + fruitName
                + "\",\"downUrl\":\"" + baseUrl + "fruit.apk\"},"
                + "{\"id\":2,\"status\":1,\"packageName\":\"com.example.chess\",\"reward\":500,\"name\":\"Chess\"},"
                + "{\"id\":3,\"status\":4,\"packageName\":\"com.example.cards\",\"reward\":200,\"name\":\"Cards\"},"
                + "{\"id\":4,\"status\":0,\"packageName\":\"com.valrera.android.dgp\",\"reward\":900,\"name\":\"Self\"},"
                + "{\"id\":5,\"status\":2,\"packageName\":\"com.example.installed\",\"reward\":100,\"name\":\"Other\"}]}}");
        // The 20000-byte body served as fruit.apk; tests compare the saved file's length with it.
        Files.write(new File(folder.getRoot(), "fruit.apk").toPath(), new byte[20000]);
    }

    /**
     * The task page opened from the game, with install permission and, if asked, storage
     * permission granted.
     */
    private DownloadActivity open() throws Exception {
        return open(true);
    }

    private DownloadActivity open(boolean storage) throws Exception {
        startGame();
        Application app = (Application) XSBusi.context;
        if (storage) {
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // Install requests are allowed here; a test that needs them refused turns this off
        // afterwards.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.installed";
        // Installing this package makes task 5 an already-installed app, which the page leaves
        // out.
        shadowOf(app.getPackageManager()).installPackage(installed);
        // setup runs the activity through its lifecycle; settle then lets the list request finish.
        page = Robolectric.buildActivity(DownloadActivity.class).setup();
        settle();
        return page.get();
    }

    private static View row(DownloadActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.rv_task);
        // Builds the row fresh through the adapter, so it reflects the current list rather than a
        // recycled view.
        return list.getAdapter().getView(position, null, list);
    }

    private static String name(DownloadActivity activity, int position) {
        return ((TextView) row(activity, position).findViewById(R.id.tv_task_name)).getText().toString();
    }

    private static void click(DownloadActivity activity, int position) throws Exception {
        row(activity, position).findViewById(R.id.tv_task_status).performClick();
        settle();
    }

    private static int count(DownloadActivity activity) {
        return ((RecyclerView) activity.findViewById(R.id.rv_task)).getAdapter().getCount();
    }

    /**
     * The save location: a folder named after the app package inside public Downloads, with the
     * task name plus ".apk" as the file name.
     */
    private static File apk(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "com.valrera.android.dgp/" + name);
    }

    @Test
    public void pageListsTasksThenReceivesDownloadsAndInstalls() throws Exception {
        tasks("Snapkart");
        answer("ptask/receive", "{\"code\":\"0\"}");
        DownloadActivity activity = open();
        // Pending tab: the claim task Chess comes before the receive task Snapkart.
        assertEquals(2, count(activity));
        assertEquals("Chess", name(activity, 0));
        assertEquals("Snapkart", name(activity, 1));
        List<String> progress = new ArrayList<>();
        ((TextView) activity.findViewById(R.id.tv_progress)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            public void afterTextChanged(Editable text) {
                progress.add(text.toString());
            }
        });
        // The red-pack number animates for one second before it reads 1200.
        advance(1000);
        assertEquals("1200", ((TextView) activity.findViewById(R.id.tv_red_pack_num)).getText().toString());

        // Row 1 receives task 1, downloads it to Snapkart.apk and starts an ACTION_VIEW install
        // through the app's file provider.
        click(activity, 1);
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("com.valrera.android.dgp.fileprovider", install.getData().getAuthority());
        assertEquals(20000, apk("Snapkart.apk").length());
        assertTrue(progress.toString(), progress.contains("Snapkart:100/100"));
        assertTrue(lastPost("ptask/receive").contains("\"taskId\":\"1\""));
        assertTrue(out().contains("task_download_complete,taskId==1"));
        assertTrue(UnityNative.getTaskList().contains("\"id\":1"));
        // The busy flag is reset once the download has ended.
        assertFalse(DownloadActivity.isDownload);
    }

    @Test
    public void aDownloadedFileOfTheServersSizeInstallsWithoutDownloading() throws Exception {
        tasks("Fruit");
        answer("ptask/receive", "{\"code\":\"0\"}");
        DownloadActivity activity = open();
        apk("").mkdirs();
        // A file that already has the server's 20000 bytes skips the download, so no
        // download-complete line is logged.
        Files.write(apk("Fruit.apk").toPath(), new byte[20000]);
        click(activity, 1);
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        shadowOf(activity).getNextStartedActivity();
        assertFalse(out().contains("task_download_complete"));

        // With install requests refused, the click shows DownloadTipPopup, whose button leads to
        // the settings screen.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        click(activity, 1);
        await(() -> find(content(activity), DownloadTipPopup.class) != null);
        assertEquals("去设置", ((TextView) activity.findViewById(R.id.bt_confirm)).getText().toString());

        // The reload after returning from settings gets a list where task 1 is running and a new
        // task 7 is waiting.
        answer("ptask/list", "{\"code\":\"0\",\"data\":{\"amount\":\"1200\",\"projectTasks\":["
                + "{\"id\":1,\"status\":3,\"packageName\":\"com.example.fruit\",\"reward\":300,\"name\":\"Fruit\"},"
                + "{\"id\":7,\"status\":0,\"packageName\":\"com.example.puzzle\",\"reward\":100,\"name\":\"Puzzle\"}]}}");
        activity.findViewById(R.id.bt_confirm).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // Pause and resume reload the list before the settings result arrives.
        page.pause().resume();
        settle();
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // An OK result with permission now granted resumes the install for task 1 only.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        settle();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse("the reloaded list's other task is not taken for it", UnityNative.getTaskList().contains("\"id\":7"));
    }

    @Test
    public void receiveCodesCancelAndRefusedPaths() throws Exception {
        // A task name with parent-folder steps makes the target path leave the download folder.
        tasks("../../evil");
        // Receive code 200002 shows the tip popup; confirming posts a cancel with taskId "-1",
        // shows a toast and reloads the list once.
        answer("ptask/receive", "{\"code\":\"200002\"}");
        answer("ptask/cancel", "{\"code\":\"0\"}");
        DownloadActivity activity = open();
        long lists = posts("ptask/list");
        click(activity, 1);
        DownloadTipPopup tip = find(content(activity), DownloadTipPopup.class);
        tip.findViewById(R.id.bt_confirm).performClick();
        settle();
        assertTrue(lastPost("ptask/cancel").contains("\"taskId\":\"-1\""));
        assertEquals("任务已取消", ShadowToast.getTextOfLatestToast());
        assertEquals("reloaded", lists + 1, posts("ptask/list"));

        // With the receive accepted, the path check refuses the download and shows the failure
        // toast.
        answer("ptask/receive", "{\"code\":\"0\"}");
        click(activity, 1);
        assertEquals("a path outside the folder is refused", "下载失败,请重试", ShadowToast.getTextOfLatestToast());
        // A set isDownload flag blocks any new download and shows the busy toast.
        DownloadActivity.isDownload = true;
        click(activity, 1);
        assertEquals("当前已有任务在下载,请稍后", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void finishedTaskPaysAfterTheVideo() throws Exception {
        tasks("Fruit");
        answer("ptask/reward", "{\"code\":\"0\",\"data\":{\"reward\":300}}");
        DownloadActivity activity = open();
        long lists = posts("ptask/list");
        // Row 0 is the claim task Chess, id 2; the popup's get button leads to the reward post,
        // which pays 300 and reloads the list once.
        click(activity, 0);
        GetRewardPopup popup = find(content(activity), GetRewardPopup.class);
        popup.findViewById(R.id.bt_get).performClick();
        settle();
        assertEquals(300, ServiceManager.getService(GameDataService.class).getAmount());
        assertTrue(out().contains("redpacket_got:"));
        assertTrue(lastPost("ptask/reward").contains("\"taskId\":\"2\""));
        assertEquals(lists + 1, posts("ptask/list"));
    }

    @Test
    public void tabsSwitchListsAndErrorsShowNoData() throws Exception {
        tasks("Fruit");
        DownloadActivity activity = open();
        // The finished tab holds only Cards (status 4), and the selected tab's text becomes 16 sp.
        activity.findViewById(R.id.tv_already_finish).performClick();
        assertEquals(1, count(activity));
        assertEquals("Cards", name(activity, 0));
        assertEquals(16f, ((TextView) activity.findViewById(R.id.tv_already_finish)).getTextSize()
                / activity.getResources().getDisplayMetrics().scaledDensity, 0.01);
        activity.findViewById(R.id.tv_pending_finish).performClick();
        assertEquals(2, count(activity));

        // A reply code other than 0 shows the no-data text; a good reply hides it again.
        answer("ptask/list", "{\"code\":\"1\"}");
        page.pause().resume();
        settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_noData).getVisibility());
        tasks("Fruit");
        page.pause().resume();
        settle();
        assertEquals(View.GONE, activity.findViewById(R.id.tv_noData).getVisibility());
        // Deleting the reply file makes the request fail, which also shows the network toast.
        new File(folder.getRoot(), "ptask_list.json").delete();
        page.pause().resume();
        settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_noData).getVisibility());
        assertEquals("网络异常，请稍后重试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withdrawBackInterstitialAndLeavingThePage() throws Exception {
        tasks("Fruit");
        // An ecpm on the interstitial placement lets the page's interstitial play on open, which
        // counts as one daily play.
        ATStandIn.ecpm.put("YOUR_INTERSTITIAL_PLACEMENT_ID", 8.0);
        DownloadActivity activity = open();
        assertEquals("the page's interstitial played", 1, AdVideoHelper.getInstance().getDailyECPMCount());
        activity.findViewById(R.id.bt_withdraw).performClick();
        assertTrue(out().contains("XSSdkCallback: open_withdraw_page:{}"));
        assertTrue(activity.isFinishing());
        page.destroy();
        // A package-added broadcast after the page is destroyed still logs the install of task 1.
        XSBusi.context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.fruit")));
        settle();
        assertTrue(out().contains("task_app_installed,taskId==1"));

        answer("ptask/receive", "{\"code\":\"0\"}");
        // A second page downloads task 1 again; only this page logs completion, and the task list
        // keeps a single entry for id 1.
        DownloadActivity again = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        settle();
        click(again, 1);
        await(() -> shadowOf(again).peekNextStartedActivity() != null);
        settle();
        assertEquals("the closed page hears nothing", 1, out().split("task_download_complete").length - 1);
        assertEquals(1, UnityNative.getTaskList().split("\"id\":1,").length - 1);
        again.findViewById(R.id.imv_back).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void storagePermissionIsAskedForAndItsRefusalTold() throws Exception {
        tasks("Fruit");
        answer("ptask/receive", "{\"code\":\"0\"}");
        DownloadActivity activity = open(false);
        // Without storage permission, the click starts PermissionActivity from the application
        // context with a "permissions" extra.
        click(activity, 1);
        Intent ask = shadowOf((Application) XSBusi.context).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), ask.getComponent().getClassName());
        PermissionActivity asking = Robolectric.buildActivity(PermissionActivity.class, ask).setup().get();
        // One denied answer among the results shows the permission toast and closes the asking
        // activity.
        asking.onRequestPermissionsResult(1, new String[0], new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        settle();
        assertEquals("请授权文件读写和安装权限", ShadowToast.getTextOfLatestToast());
        assertTrue(asking.isFinishing());
        assertNotNull(ask.getStringArrayExtra("permissions"));
    }
}
