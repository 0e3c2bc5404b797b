package com.arialyy.aria.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.arialyy.aria.core.scheduler.AptNormalTaskListener;
import com.arialyy.aria.core.task.DownloadTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Replacement for the Aria download library (not served): a real HTTP download into the given
 * file on its own thread, retried as configured, whose start, progress, completion and failure
 * reach every registered X$$DownloadListenerProxy on the main thread. An activity's listener is
 * dropped when that activity is destroyed.
 */
public class Aria {
    private static final List<AptNormalTaskListener<DownloadTask>> listeners = new CopyOnWriteArrayList<>();
    private static final Manager manager = new Manager();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static Receiver download(Object obj) {
        return new Receiver(obj);
    }

    public static Manager get(Context context) {
        return manager;
    }

    public static class Manager {
        private final AppConfig appConfig = new AppConfig();
        private final DownloadConfig downloadConfig = new DownloadConfig();

        public AppConfig getAppConfig() {
            return appConfig;
        }

        public DownloadConfig getDownloadConfig() {
            return downloadConfig;
        }
    }

    public static class AppConfig {
        private boolean notNetRetry;
        private int logLevel;

        public AppConfig setNotNetRetry(boolean notNetRetry) {
            this.notNetRetry = notNetRetry;
            return this;
        }

        /**
         * Both settings are only stored and never read here, while Aria uses them for its log
         * level and for retrying without a network.
         */
        public AppConfig setLogLevel(int logLevel) {
            this.logLevel = logLevel;
            return this;
        }
    }

    public static class DownloadConfig {
        private int reTryNum;

        public DownloadConfig setReTryNum(int reTryNum) {
            this.reTryNum = reTryNum;
            return this;
        }
    }

    public static class Receiver {
        private final Object obj;
        private String url;
        private String filePath;

        Receiver(Object obj) {
            this.obj = obj;
        }

        @SuppressWarnings("unchecked")
        public void register() {
            try {
                Class<?> proxy = Class.forName(obj.getClass().getName() + "$$DownloadListenerProxy");
                AptNormalTaskListener<DownloadTask> listener = (AptNormalTaskListener<DownloadTask>) proxy.newInstance();
                listener.setListener(obj);
                listeners.add(listener);
                if (obj instanceof Activity) {
                    dropOnDestroy((Activity) obj, listener);
                }
            } catch (Exception e) {
                throw new IllegalStateException("no download listener proxy for " + obj.getClass().getName(), e);
            }
        }

        public Receiver load(String url) {
            this.url = url;
            return this;
        }

        public Receiver setFilePath(String filePath) {
            this.filePath = filePath;
            return this;
        }

        public void create() {
            // Only a thread runs the task here, with no task record that could be paused, resumed
            // or stopped as Aria allows.
            final DownloadTask task = new DownloadTask(url, new File(filePath));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    dispatch(0, task, null);
                    Exception error = null;
                    for (int attempt = 0; attempt <= manager.downloadConfig.reTryNum; attempt++) {
                        try {
                            fetch(task);
                            dispatch(2, task, null);
                            return;
                        } catch (IOException e) {
                            error = e;
                        }
                    }
                    dispatch(3, task, error);
                }
            }).start();
        }

        /**
         * Each attempt reopens the URL and rewrites the file from the first byte, whereas Aria
         * resumes a broken download from the bytes already saved.
         */
        private void fetch(DownloadTask task) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            long total = connection.getContentLengthLong();
            long done = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(filePath)) {
                int length;
                while ((length = in.read(buffer)) != -1) {
                    out.write(buffer, 0, length);
                    done += length;
                    int percent = total > 0 ? (int) (done * 100 / total) : 0;
                    if (percent != task.getPercent()) {
                        task.setPercent(percent);
                        dispatch(1, task, null);
                    }
                }
            }
        }
    }

    private static void dropOnDestroy(final Activity activity, final AptNormalTaskListener<DownloadTask> listener) {
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityDestroyed(Activity destroyed) {
                if (destroyed == activity) {
                    listeners.remove(listener);
                    activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                }
            }

            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityResumed(Activity a) {
            }

            @Override
            public void onActivityPaused(Activity a) {
            }

            @Override
            public void onActivityStopped(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState) {
            }
        });
    }

    private static void dispatch(final int event, final DownloadTask task, final Exception error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (AptNormalTaskListener<DownloadTask> listener : listeners) {
                    if (event == 0) {
                        listener.onTaskStart(task);
                    } else if (event == 1) {
                        listener.onTaskRunning(task);
                    } else if (event == 2) {
                        listener.onTaskComplete(task);
                    } else {
                        listener.onTaskFail(task, error);
                    }
                }
            }
        });
    }
}
