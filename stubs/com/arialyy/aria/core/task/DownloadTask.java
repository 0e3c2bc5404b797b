package com.arialyy.aria.core.task;

import java.io.File;

/**
 * Replacement for the Aria download library's task (not served): one URL downloaded into one
 * file, with its progress.
 */
public class DownloadTask {
    private final String url;
    private final File file;
    private volatile int percent;

    public DownloadTask(String url, File file) {
        this.url = url;
        this.file = file;
    }

    public String getKey() {
        return url;
    }

    public String getTaskName() {
        return file.getName();
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }
}
