package com.arialyy.aria.core.scheduler;

/**
 * Replacement for the Aria download library's listener base (not served): what a generated
 * X$$DownloadListenerProxy overrides to hand a task's events to X.
 */
public abstract class AptNormalTaskListener<TASK> {
    public abstract void onTaskStart(TASK task);

    public abstract void onTaskRunning(TASK task);

    public abstract void onTaskComplete(TASK task);

    public abstract void onTaskFail(TASK task, Exception e);

    public abstract void setListener(Object obj);
}
