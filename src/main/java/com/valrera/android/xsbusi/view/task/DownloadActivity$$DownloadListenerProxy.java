/*
 * Relays Aria download events to a DownloadActivity: setListener stores it, then the start,
 * running, complete and fail callbacks each call the matching activity method with the same task.
 */
package com.valrera.android.xsbusi.view.task;

import com.arialyy.aria.core.scheduler.AptNormalTaskListener;
import com.arialyy.aria.core.task.DownloadTask;

/**
 * Aria监听代理类，将下载事件转发给DownloadActivity
 */
public final class DownloadActivity$$DownloadListenerProxy extends AptNormalTaskListener<DownloadTask> {
  private DownloadActivity obj;

  @Override
  public void onTaskStart(DownloadTask task) {
    obj.startDownload(task);
  }

  @Override
  public void onTaskRunning(DownloadTask task) {
    obj.running(task);
  }

  @Override
  public void onTaskComplete(DownloadTask task) {
    obj.taskComplete(task);
  }

  @Override
  public void onTaskFail(DownloadTask task, Exception e) {
    obj.downloadFail(task);
  }

  /**
   * Must run before any event arrives, since every callback dereferences obj.
   */
  @Override
  public void setListener(Object obj) {
    this.obj = (DownloadActivity) obj;
  }
}
