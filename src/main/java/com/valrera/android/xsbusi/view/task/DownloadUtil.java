/*
 * Listens for package installs across the whole app: registerTask keeps a copy of the pending
 * tasks and reports to the game each one whose app gets installed, until unRegisterTask or the
 * next registerTask. getFileSize asks a server for a file's length. Receivers are registered on
 * the application context from XSBusi, so they outlive the task page.
 */
package com.valrera.android.xsbusi.view.task;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.valrera.android.sdk.utils.UnityNative;
import com.valrera.android.xsbusi.XSBusi;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Follows the pending download tasks while the task page is closed: the game hears when the app
 * of one of them is installed.
 */
public class DownloadUtil {
    /**
     * Created lazily under the class lock on first getInstance.
     */
    private static DownloadUtil instance;
    private BroadcastReceiver receiver;

    public static synchronized DownloadUtil getInstance() {
        if (instance == null) {
            instance = new DownloadUtil();
        }
        return instance;
    }

    public void registerTask(List<TaskBean.DataBean.ProjectTaskList> tasks) {
        // Removes the previous receiver first, so at most one receiver is live and only the latest
        // task list is matched.
        unRegisterTask();
        // Copied, so later changes to the caller's list do not change which tasks are matched.
        final List<TaskBean.DataBean.ProjectTaskList> pending = new ArrayList<>(tasks);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The data URI has the form "package:<name>", so its scheme-specific part is the
                // bare package name.
                String packageName = intent.getData().getSchemeSpecificPart();
                for (TaskBean.DataBean.ProjectTaskList task : pending) {
                    if (packageName.equals(task.getPackageName())) {
                        // Fires once per matching task. ACTION_PACKAGE_ADDED also arrives when an
                        // installed app is updated, so an update fires the event too.
                        UnityNative.OnEvent("task_app_installed,taskId==" + task.getId());
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        // Without the "package" data scheme the filter would match no package broadcasts, since
        // they carry a package: URI.
        filter.addDataScheme("package");
        XSBusi.context.registerReceiver(receiver, filter);
    }

    public void unRegisterTask() {
        // The null check and the reset let this run any number of times.
        if (receiver != null) {
            XSBusi.context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * Size in bytes of the file at url, as its server tells it; -1 when it does not.
     */
    public static long getFileSize(String url) throws IOException {
        // openConnection does not connect yet; reading the length makes the request. This is a
        // blocking network call, so it must not run on the main thread.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            return connection.getContentLengthLong();
        } finally {
            // Runs even when reading the length throws, so the connection is released either way.
            connection.disconnect();
        }
    }
}
