/*
 * Shows reward tasks fetched from the server in a pending tab and a finished tab, and takes each
 * task through claiming, APK download, installation and reward collection. Each onResume reloads
 * the list through getTaskList, and updateView parses the reply on the UI thread into noFinishList
 * and alFinishList; the adapter's click callback then picks the next step from the task's status.
 * Downloads run through Aria, whose events reach startDownload, running, taskComplete and
 * downloadFail through the listener proxy class, and a finished APK goes through
 * checkInstallPermission to installApk. Task ids handed to the installer are saved with
 * UnityNative.setTaskList, so later list loads can tell apps this page installed from apps already
 * on the device. The static isDownload flag stops a second download from starting while one runs.
 */
package com.valrera.android.xsbusi.view.task;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.arialyy.aria.core.Aria;
import com.arialyy.aria.core.task.DownloadTask;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valrera.android.dgp.R;
import com.valrera.android.sdk.BaseActivity;
import com.valrera.android.sdk.ValreRaApplication;
import com.valrera.android.sdk.bean.AdData;
import com.valrera.android.sdk.loading.AVLoadingIndicatorView;
import com.valrera.android.sdk.manager.ADActivityInterstitialManager;
import com.valrera.android.sdk.permission.Action;
import com.valrera.android.sdk.permission.AndPermission;
import com.valrera.android.sdk.utils.SafeToast;
import com.valrera.android.sdk.utils.UnityNative;
import com.valrera.android.xsbusi.BridgeHelper;
import com.valrera.android.xsbusi.ServiceManager;
import com.valrera.android.xsbusi.XSAdSdk;
import com.valrera.android.xsbusi.module.BaseRespBean;
import com.valrera.android.xsbusi.network.HttpRequestHelper;
import com.valrera.android.xsbusi.service.GameDataService;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DownloadActivity extends BaseActivity implements View.OnClickListener,
        DownloadAdapter.OnClickTaskCallback, DownloadTipPopup.OnCancelListener, GetRewardPopup.OnGetRewardCallback {
    /**
     * Request code that onActivityResult checks to treat a result as a return from the install
     * screen.
     */
    public static final int INSTALL_CODE = 10001;
    private DownloadAdapter adapter;
    /**
     * Storage permissions requested by checkPermission before a download into the public Downloads
     * folder.
     */
    private final String[] PERMISSIONS_NEED = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    private TextView tvProgress, tvNoData;
    private RiseNumberTextView tvRedPackNum;
    /**
     * Amount shown after the previous load. The red-pack counter animates from this value to the
     * new one, so the first load counts up from 0.
     */
    private int lastReward = 0;
    /**
     * Set in initData to the Downloads folder plus the package name, with a trailing slash, so APK
     * paths are built by plain concatenation with the file name.
     */
    private String DOWN_PATH;

    private TextView tvPendingFinish, tvAlreadyFinish;
    /**
     * Every loaded task whose status is not 4, sorted by reward. onClickTask and taskComplete
     * index this list. Both lists are cleared and refilled only when a valid list reply arrives.
     */
    private List<TaskBean.DataBean.ProjectTaskList> noFinishList;
    private List<TaskBean.DataBean.ProjectTaskList> alFinishList;
    private AVLoadingIndicatorView avi;

    /**
     * True when the last list load held at least one status-3 task. It is cleared after a
     * successful cancel and changes which branch onClickTask takes.
     */
    private boolean isHaveDoingTask = false;
    private String taskDoingId = "-1"; // 记录进行中任务的id

    /**
     * Static, so its value is shared by every instance and outlives this activity. startDownload
     * sets it; downloadFail and a matched taskComplete clear it.
     */
    public static boolean isDownload = false;
    /**
     * Created with the thread that constructs the activity, and used to defer the retry install in
     * onActivityResult.
     */
    private Handler mHandler = new Handler();
    private int preInstallPos;// 记录安装界面回退后需要重试安装包的task
    private String preInstallPath; // 记录安装界面回退后需要重试安装包的apk存储地址
    private String preInstallTaskId; // 记录安装界面回退后需要重试安装包的id

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_download;
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initData() {
        // For example, a package named a.b gives ".../Download/a.b/".
        DOWN_PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + "/" + this.getPackageName() + "/";
        // Registers this activity with Aria so the listener proxy can deliver task events to it.
        // This has to happen before any download is created.
        Aria.download(this).register();
        // Paired with registerTask in onDestroy: the pending list goes to DownloadUtil when the
        // page closes and is withdrawn here when it opens.
        DownloadUtil.getInstance().unRegisterTask();
        UnityNative.OnEvent("task_packet_page_success");
        noFinishList = new ArrayList<>();
        alFinishList = new ArrayList<>();
        avi = findViewById(R.id.avi);
        ImageView imvBack = findViewById(R.id.imv_back);
        imvBack.setOnClickListener(this);
        tvNoData = findViewById(R.id.tv_noData);
        tvProgress = findViewById(R.id.tv_progress);
        tvRedPackNum = findViewById(R.id.tv_red_pack_num);
        tvPendingFinish = findViewById(R.id.tv_pending_finish);
        tvPendingFinish.setOnClickListener(this);
        tvAlreadyFinish = findViewById(R.id.tv_already_finish);
        tvAlreadyFinish.setOnClickListener(this);
        RecyclerView rvTask = findViewById(R.id.rv_task);
        Button btWithdraw = findViewById(R.id.bt_withdraw);
        btWithdraw.setOnClickListener(this);
        rvTask.setLayoutManager(new LinearLayoutManager(this));
        // Row clicks come back through onClickTask with the row position.
        adapter = new DownloadAdapter(this, R.layout.item_download);
        rvTask.setAdapter(adapter);
        adapter.setOnClickTaskCallback(this);

        // Preloads a reward ad for showAD; onDestroy releases it with cleanAT.
        ADActivityInterstitialManager.loadRewardAd(this,null);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onClick(View view) {
        // The two tab handlers only restyle the tabs and swap the cached list into the adapter;
        // neither sends a new request.
        if (view.getId() == R.id.imv_back) {
            finish();
        } else if (view.getId() == R.id.tv_pending_finish) {
            // The active tab is drawn darker and larger (16 against 14), and the other tab is
            // dimmed.
            tvPendingFinish.setTextColor(Color.parseColor("#333333"));
            tvPendingFinish.setTextSize(16);
            tvAlreadyFinish.setTextColor(Color.parseColor("#666666"));
            tvAlreadyFinish.setTextSize(14);
            if (noFinishList.size() > 0) {
                tvNoData.setVisibility(View.GONE);
            } else {
                tvNoData.setVisibility(View.VISIBLE);
            }
            adapter.setData(noFinishList);
        } else if (view.getId() == R.id.tv_already_finish) {
            tvPendingFinish.setTextColor(Color.parseColor("#666666"));
            tvPendingFinish.setTextSize(14);
            tvAlreadyFinish.setTextColor(Color.parseColor("#333333"));
            tvAlreadyFinish.setTextSize(16);
            if (alFinishList.size() > 0) {
                tvNoData.setVisibility(View.GONE);
            } else {
                tvNoData.setVisibility(View.VISIBLE);
            }
            adapter.setData(alFinishList);
        } else if (view.getId() == R.id.bt_withdraw) {
            UnityNative.OnEvent("task_packet_page_withdrawal");
            JSONObject object = new JSONObject();
            BridgeHelper.getBridge().XSSdkCallback("open_withdraw_page", object.toString());
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the return from the installer, so task statuses reflect
        // any install that happened meanwhile.
        getTaskList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Hands the pending list to DownloadUtil when the page goes away, which undoes the
        // unRegisterTask call in initData.
        DownloadUtil.getInstance().registerTask(noFinishList);
        ADActivityInterstitialManager.cleanAT();
    }

    // 获取任务列表
    private void getTaskList() {
        avi.setVisibility(View.VISIBLE);
        avi.smoothToShow();

        Map<String, Object> requestData = new HashMap<>();
        requestData.put("mobileInfo", UnityNative.GetDeviceInfo());
        requestData.put("phoneId", UnityNative.getPhoneID());
        requestData.put("flag", UnityNative.GetRandomId());
        requestData.put("ab", UnityNative.GetUAParam());
        requestData.put("taskId", "0");
        HttpRequestHelper.post("ptask/list", new Gson().toJson(requestData), new HttpRequestHelper.RequestCallback() {
            @Override
            public void onRequestOk(String result) {
                updateView(result);
            }

            @Override
            public void onRequestError() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        avi.smoothToHide();
                        tvNoData.setVisibility(View.VISIBLE);
                        SafeToast.show(DownloadActivity.this, "网络异常，请稍后重试", Toast.LENGTH_LONG);
                    }
                });
            }
        });
    }

    /**
     * All view and list updates happen inside runOnUiThread, since this method is called from the
     * request callback.
     */
    private void updateView(final String result) {
        runOnUiThread(new Runnable() {
            @SuppressLint("SetTextI18n")
            @Override
            public void run() {
                avi.smoothToHide();
                // A null or empty reply, or a code other than "0", leaves both lists as they were
                // and only shows the no-data label.
                if (result != null && result.length() > 0) {
                    TaskBean taskBean = new Gson().fromJson(result, TaskBean.class);
                    if (taskBean.code.equals("0") && taskBean.getData() != null) {
                        // The lists are cleared only after a valid reply, so a failed reload keeps
                        // the previous data on screen.
                        noFinishList.clear();
                        alFinishList.clear();
                        final TaskBean.DataBean data = taskBean.getData();
                        // 更新红包数量
                        tvRedPackNum.withNumber(lastReward, (data.getAmount() != null ? Integer.parseInt(data.getAmount()) : 0))
                                .start();
                        // Stored for the next animation. For example, a previous value of 100 and
                        // a new amount of "150" count from 100 to 150, after which lastReward is
                        // 150.
                        lastReward = data.getAmount() != null ? Integer.parseInt(data.getAmount()) : 0;
                        if (data.getProjectTasks() != null && data.getProjectTasks().size() > 0) {
                            List<TaskBean.DataBean.ProjectTaskList> projectTasks = data.getProjectTasks();
                            if (projectTasks.size() <= 0) return;
                            // 从本地读取已经由本应用发起安装的任务
                            List<TaskBean.DataBean.ProjectTaskList> taskList = new Gson().fromJson(UnityNative.getTaskList(),
                                    new TypeToken<List<TaskBean.DataBean.ProjectTaskList>>(){}.getType());

                            // 去除设备上已安装（非本应用安装）的可领取任务
                            Iterator<TaskBean.DataBean.ProjectTaskList> iterator = projectTasks.iterator();
                            // An explicit iterator is used so tasks can be removed while the list
                            // is being walked.
                            while (iterator.hasNext()) {
                                TaskBean.DataBean.ProjectTaskList taskData = iterator.next();
                                boolean isSelfInstalled = hasInstalledFromSelf(taskData, taskList);
                                boolean isInstalledInDevice = hasInstalled(taskData);
                                // Drops claimable tasks (status 0 or 2) whose package is already
                                // on the device, unless this app recorded installing it. For
                                // example, a status-0 task with an installed package and no saved
                                // record is removed; the same task with a saved record is kept.
                                if ((taskData.getStatus() == 0 || taskData.getStatus() == 2) && !isSelfInstalled && isInstalledInDevice) {
                                    iterator.remove();
                                }
                            }
                            int doingCount = 0;
                            // Tasks for this app's own package are skipped. Status 4 goes to the
                            // finished list and every other status goes to pending. When several
                            // tasks have status 3, taskDoingId ends up holding the id of the last
                            // one.
                            for (int i=0;i<projectTasks.size();i++) {
                                if (!getPackageName().equals(projectTasks.get(i).getPackageName())) {
                                    if (projectTasks.get(i).getStatus() == 4) {
                                        alFinishList.add(projectTasks.get(i));
                                    }else {
                                        noFinishList.add(projectTasks.get(i));
                                        if (projectTasks.get(i).getStatus() == 3) {
                                            doingCount++;
                                            taskDoingId = projectTasks.get(i).getId() + "";
                                        }
                                    }
                                }
                            }
                            // 对任务做按照奖励值降序排序
                            Collections.sort(noFinishList, new Comparator<TaskBean.DataBean.ProjectTaskList>() {
                                @Override
                                public int compare(TaskBean.DataBean.ProjectTaskList p1, TaskBean.DataBean.ProjectTaskList p2) {
                                    // For example, rewards 50 and 80 give 80 - 50 = 30 > 0, so the
                                    // task worth 80 sorts first.
                                    return p2.getReward()-p1.getReward();
                                }
                            });
                            isHaveDoingTask = doingCount > 0;
                            // Both branches hand the same list to the adapter; only the no-data
                            // label differs.
                            if (noFinishList.size() > 0) {
                                tvNoData.setVisibility(View.GONE);
                                adapter.setData(noFinishList);
                            }else {
                                tvNoData.setVisibility(View.VISIBLE);
                                adapter.setData(noFinishList);
                            }
                        } else {
                            // No tasks in the reply: the lists stay cleared, so the adapter shows
                            // an empty list.
                            adapter.setData(noFinishList);
                            tvNoData.setVisibility(View.VISIBLE);
                        }
                    } else {
                        tvNoData.setVisibility(View.VISIBLE);
                    }
                } else {
                    tvNoData.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Returns true when the saved list has an entry whose id matches the task. A null task, or a
     * null or empty list, gives false.
     */
    private boolean hasInstalledFromSelf(TaskBean.DataBean.ProjectTaskList taskData, List<TaskBean.DataBean.ProjectTaskList> taskList) {
        if (taskData == null || taskList == null || taskList.isEmpty()) return false;
        for (TaskBean.DataBean.ProjectTaskList bean : taskList) {
            if (bean.getId() == taskData.getId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks the package manager for the task's package. A lookup failure of any kind counts as not
     * installed, as does a null or empty package name.
     */
    private boolean hasInstalled(TaskBean.DataBean.ProjectTaskList taskData) {
        if (taskData == null || TextUtils.isEmpty(taskData.getPackageName())) return false;
        PackageInfo packageInfo;
        try {
            packageInfo = getPackageManager().getPackageInfo(taskData.getPackageName(), 0);
        } catch (Exception e) {
            packageInfo = null;
        }
        if (packageInfo == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * The position indexes noFinishList. The branch taken depends on whether a status-3 task
     * exists, and then on the clicked task's status.
     */
    @Override
    public void onClickTask(final int position) {
        TaskBean.DataBean.ProjectTaskList data = noFinishList.get(position);
        int status = data.getStatus();
        // While a status-3 task exists, a running download blocks every click. A status-3 row
        // opens its app if it can be launched and downloads it again if not; any other row shows a
        // popup offering to cancel the running task.
        if (isHaveDoingTask) {
            if (isDownload) {
                SafeToast.show(DownloadActivity.this, "当前已有任务在下载,请稍后", Toast.LENGTH_LONG);
                return;
            }
            if (status == 3) {// 进行中的任务：已安装则直接打开，否则重新下载安装
                Intent intent = getPackageManager().getLaunchIntentForPackage(data.getPackageName());
                if (intent != null) {
                    startActivity(intent);
                }else {
                    checkPermission(position, data);
                }
            }else {
                // The popup is added over the activity's content view and fills it. Its cancel
                // listener leads to onCancelTask.
                FrameLayout frameLayout = findViewById(android.R.id.content);
                DownloadTipPopup downloadTipPopup = new DownloadTipPopup(DownloadActivity.this, frameLayout, "有任务未完成\n请先完成或取消上一任务", 1);
                frameLayout.addView(downloadTipPopup, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                downloadTipPopup.setOnCancelListener(this);
            }
        } else {
            // With no status-3 task, status 0 or 2 claims the task (blocked while a download runs)
            // and status 1 plays a reward video. Any other status does nothing.
            if (status == 0 || status == 2) {
                if (isDownload) {
                    SafeToast.show(DownloadActivity.this, "当前已有任务在下载,请稍后", Toast.LENGTH_LONG);
                    return;
                }
                UnityNative.OnEvent("task_packet_complete,taskId==" + data.getId());
                getReceive(position, data);
            } else if (status == 1) {
                UnityNative.OnEvent("task_packet_draw,taskId==" + data.getId());
                showAD(data);
            }
        }
    }

    // 展示激励视频，播放完成后弹出领奖弹框
    private void showAD(final TaskBean.DataBean.ProjectTaskList data) {
        // Only the no-argument onAdOver shows the reward popup. The other callbacks, including the
        // error variants, do nothing, so no popup appears in those cases.
        AdData addata = new AdData();
        addata.setSource("DownloadTask_ClickReward");
        addata.setType("reward_video");
        XSAdSdk.showAd(addata, new XSAdSdk.VideoRewardCallback() {
            @Override
            public void onAdCD() {

            }

            @Override
            public void onAdPlay() {

            }

            @Override
            public void onAdOver() {
                // 展示弹框
                FrameLayout frameLayout = findViewById(android.R.id.content);
                // The popup gets the task id as a string and reports the outcome through
                // onGetRewardResult.
                GetRewardPopup getRewardPopup = new GetRewardPopup(DownloadActivity.this, frameLayout, data.getId() + "");
                frameLayout.addView(getRewardPopup, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                getRewardPopup.setOnGetRewardCallback(DownloadActivity.this);
            }

            @Override
            public void onAdError() {

            }

            @Override
            public void onAdOver(String errMsg) {

            }
        });
    }

    @Override
    public void onGetRewardResult(int reward) {
        if (reward > 0) {
            // 记录任务获得的奖励
            GameDataService service = ServiceManager.getService(GameDataService.class);
            service.onTaskReward(reward);
        }
        getTaskList();
    }

    /**
     * Reached from the unfinished-task popup opened by onClickTask or getReceive. The id sent is
     * the last status-3 task seen by updateView, or "-1" if there was none.
     */
    @Override
    public void onCancelTask() {
        // 发起取消网络请求
        cancelTask(taskDoingId);
    }

    // 接口请求,取消下载中的任务
    private void cancelTask(final String taskId) {
        avi.smoothToShow();
        // 请求参数
        Map<String, Object> requestData = new HashMap<>();
        requestData.put("mobileInfo", UnityNative.GetDeviceInfo());
        requestData.put("phoneId", UnityNative.getPhoneID());
        requestData.put("flag", UnityNative.GetRandomId());
        requestData.put("ab", UnityNative.GetUAParam());
        requestData.put("taskId", taskId);
        HttpRequestHelper.post("ptask/cancel", new Gson().toJson(requestData), new HttpRequestHelper.RequestCallback() {
            @Override
            public void onRequestOk(String result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        avi.smoothToHide();
                        BaseRespBean baseRespBean = new Gson().fromJson(result, BaseRespBean.class);
                        if (baseRespBean.code.equals("0")) {// 取消操作成功
                            UnityNative.OnEvent("cancel_the_task,taskId==" + taskId);
                            taskDoingId = "-1";
                            isHaveDoingTask = false;
                            getTaskList();
                            SafeToast.show(DownloadActivity.this, "任务已取消", Toast.LENGTH_LONG);
                        } else {
                            String msg = baseRespBean.msg != null ? baseRespBean.msg : "请重试";
                            SafeToast.show(DownloadActivity.this, msg, Toast.LENGTH_LONG);
                        }
                    }
                });
            }

            @Override
            public void onRequestError() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        avi.smoothToHide();
                        SafeToast.show(DownloadActivity.this, "网络异常，请稍后重试", Toast.LENGTH_LONG);
                    }
                });
            }
        });
    }

    private void checkPermission(final int position, final TaskBean.DataBean.ProjectTaskList data) {
        // 申请存储读写权限，准备下载前先验证有没有已经下载好的安装包，有的话再校验大小，一致的话就提示安装
        if (!AndPermission.hasPermissions(this, PERMISSIONS_NEED)) {
            // The runtime request is built on the application context. When permission is granted,
            // the flow continues to dlAndIns; when it is denied, only a toast appears and nothing
            // is downloaded.
            AndPermission.with(ValreRaApplication.mApplication)
                    .runtime()
                    .permission(PERMISSIONS_NEED)
                    .onGranted(new Action<List<String>>() {
                        @Override
                        public void onAction(List<String> permissions) {
                            dlAndIns(position, data);
                        }
                    }).onDenied(new Action<List<String>>() {
                @Override
                public void onAction(List<String> permissions) {
                    SafeToast.show(DownloadActivity.this, "请授权文件读写和安装权限", Toast.LENGTH_LONG);
                }
            }).start();

        } else {
            dlAndIns(position, data);
        }
    }

    // 下载或安装前执行检验
    private void dlAndIns(final int position, final TaskBean.DataBean.ProjectTaskList data) {
        UnityNative.OnEvent("task_download_start,taskId==" + data.getId());
        // For example, a task named "Game" is saved as "Game.apk"; a null name falls back to
        // "download.apk". A null URL becomes an empty string.
        final String apkName = data.getName() != null ? data.getName() + ".apk" : "download.apk";
        final String dUrl = data.getDownUrl() != null ? data.getDownUrl() : "";
        // 创建下载目录
        try {
            File file = new File(DOWN_PATH);
            if (!file.exists()) {
                file.mkdirs();
            }
        } catch (Exception ignored) {

        }
        File record = new File(DOWN_PATH, apkName);
        // Stops when the name resolves outside DOWN_PATH, for example a name containing "../", and
        // shows the failure toast without downloading.
        if (!isInsideDir(new File(DOWN_PATH), record)) {
            SafeToast.show(DownloadActivity.this, "下载失败,请重试", Toast.LENGTH_LONG);
            return;
        }
        // An existing file is checked against the remote size on a background thread, because the
        // size lookup goes over the network. Only a match skips the download.
        if (record.exists()) {
            final long downloadedLength = record.length(); // 文件已下载大小
            // 开启子线程获取远程文件大小
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final long remoteLength = DownloadUtil.getFileSize(dUrl);
                        // For example, a local file of 10485760 bytes matches a remote size of
                        // 10485760 and goes straight to installing on the UI thread. A partial 5
                        // MB file does not match and is downloaded again to the same path.
                        if (remoteLength == downloadedLength) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    checkInstallPermission(position, DOWN_PATH + apkName, data.getId() + "");
                                }
                            });
                        } else { // 重新下载
                            // Aria is set to retry when there is no network, to use log level 8
                            // and to retry 5 times, and then a download to DOWN_PATH plus the APK
                            // name is created. Its events come back through the listener proxy.
                            Aria.get(DownloadActivity.this)
                                    .getAppConfig()
                                    .setNotNetRetry(true)
                                    .setLogLevel(8);
                            Aria.get(DownloadActivity.this).getDownloadConfig().setReTryNum(5);// 设置下载失败后的重试次数是5次
                            Aria.download(DownloadActivity.this)
                                    .load(dUrl)
                                    .setFilePath(DOWN_PATH + apkName)
                                    .create();
                        }
                    } catch (Exception e) {
                        // Any failure here, including the size lookup, only shows a failure toast
                        // on the UI thread.
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                SafeToast.show(DownloadActivity.this, "下载失败,请重试", Toast.LENGTH_LONG);
                            }
                        });
                    }
                }
            }).start();

        } else {
            // The same Aria setup and download as the size-mismatch branch, used when no file
            // exists yet.
            Aria.get(DownloadActivity.this)
                    .getAppConfig()
                    .setNotNetRetry(true)
                    .setLogLevel(8);
            Aria.get(DownloadActivity.this).getDownloadConfig().setReTryNum(5);// 设置下载失败后的重试次数是5次
            Aria.download(this)
                    .load(dUrl)
                    .setFilePath(DOWN_PATH + apkName)
                    .create();
        }
    }

    /**
     * Canonical paths resolve ".." and links before the comparison, so the check sees where the
     * file really lands. The appended separator keeps a sibling folder from matching: with dir
     * /a/b, the file /a/bc/x.apk does not start with "/a/b/". An IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Sets the static flag that onClickTask checks, so no second download can start.
     */
    protected void startDownload(DownloadTask task) {
        isDownload = true;
        SafeToast.show(DownloadActivity.this, "正在下载，请稍后", Toast.LENGTH_LONG);
    }

    protected void running(DownloadTask task) {
        int percent = task.getPercent();//任务进度百分比
        // For example, a task named "Game.apk" at 42 percent shows "Game:42/100". Every ".apk" in
        // the name is removed, not only the suffix.
        String taskNameNew = task.getTaskName().replace(".apk", "");
        tvProgress.setText(taskNameNew + ":" + percent + "/" + "100");
    }

    /**
     * Clears the flag and the progress text so another download can start, then logs the task key
     * when there is one.
     */
    protected void downloadFail(DownloadTask task) {
        isDownload = false;
        tvProgress.setText("");
        SafeToast.show(DownloadActivity.this, "下载失败,请重试", Toast.LENGTH_LONG);
        if(task!=null){
            if(task.getKey()!=null){
                UnityNative.OnEvent("task_download_failed,url=="+task.getKey());
            }
        }

    }

    /**
     * Matches the finished task's key against the download URL of each pending task. Only the
     * first match is installed from DOWN_PATH plus the task name; only a match clears isDownload
     * and logs completion.
     */
    protected void taskComplete(DownloadTask task) {
        for (int i=0;i<noFinishList.size();i++) {
            if (task.getKey().equals(noFinishList.get(i).getDownUrl())) {
                tvProgress.setText("");
                checkInstallPermission(i, DOWN_PATH + task.getTaskName(), noFinishList.get(i).getId() + "");
                isDownload = false;
                UnityNative.OnEvent("task_download_complete,taskId==" + noFinishList.get(i).getId());
                break;
            }
        }
    }

    /**
     * The retry values are stored first, so that onActivityResult can repeat the install later.
     */
    private void checkInstallPermission(final int position, String path, String taskId) {
        preInstallPos = position;
        preInstallPath = path;
        preInstallTaskId = taskId;
        // On API 26 and above, when unknown-source installs are not allowed, a type-0 popup with
        // no cancel listener is shown and installApk is not called.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) { // 8.0
            boolean canInstallPermission = getPackageManager().canRequestPackageInstalls(); // 再次检验设置是否开启所有未知应用权限
            if (!canInstallPermission) {
                FrameLayout frameLayout = findViewById(android.R.id.content);
                DownloadTipPopup downloadTipPopup = new DownloadTipPopup(DownloadActivity.this, frameLayout, "安装应用需要打开安装未知来源应用权限，请去设置中开启权限", 0);
                frameLayout.addView(downloadTipPopup, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            } else {
                installApk(position, path, taskId);
            }
        } else {
            installApk(position, path, taskId);
        }
    }

    private void installApk(final int position, String path, String taskId) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        File file = new File(path);
        Uri apkUri;
        // On API 24 and above, the file is exposed through FileProvider under
        // "<package>.fileprovider", which has to match a provider declared for this app. The read
        // grant lets the installer open the content URI. Older versions use a plain file URI.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { // 7.0
            String authority = this.getPackageName() + ".fileprovider";
            apkUri = FileProvider.getUriForFile(this, authority, file); // 此处为android 7.0以上要使用的方法
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            i.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        // Before the installer opens, each pending task with this id is added to the locally saved
        // list, so updateView keeps it through the installed-elsewhere filter. Each call appends
        // again, so the saved list can hold duplicates, which the id lookup tolerates.
        UnityNative.OnEvent("task_install_complete,taskId==" + taskId);
        List<TaskBean.DataBean.ProjectTaskList> taskList;
        if (!TextUtils.isEmpty(UnityNative.getTaskList())) {
            taskList = new Gson().fromJson(UnityNative.getTaskList(),
                    new TypeToken<List<TaskBean.DataBean.ProjectTaskList>>(){}.getType());
        } else {
            taskList = new ArrayList<>();
        }
        for (TaskBean.DataBean.ProjectTaskList task : noFinishList) {
            if (taskId.equals(task.getId() + "")) {
                taskList.add(task);
            }
        }
        UnityNative.setTaskList(new Gson().toJson(taskList));
        startActivity(i);
    }

    /**
     * 任务领取操作
     */
    private void getReceive(final int position, final TaskBean.DataBean.ProjectTaskList data) {
        // Posts a claim for the task. Code "0" starts the permission and download path and reloads
        // the list. "200002" shows the unfinished-task popup with cancel. "200006" and "200003"
        // reload the list and show the server message. Any other code only shows the message.
        avi.smoothToShow();
        // 请求参数
        Map<String, Object> requestData = new HashMap<>();
        requestData.put("mobileInfo", UnityNative.GetDeviceInfo());
        requestData.put("phoneId", UnityNative.getPhoneID());
        requestData.put("flag", UnityNative.GetRandomId());
        requestData.put("ab", UnityNative.GetUAParam());
        requestData.put("taskId", data.getId() + "");
        HttpRequestHelper.post("ptask/receive", new Gson().toJson(requestData), new HttpRequestHelper.RequestCallback() {
            @Override
            public void onRequestOk(final String result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            avi.smoothToHide();
                            BaseRespBean baseMsg = new Gson().fromJson(result, BaseRespBean.class);
                            if (baseMsg.code.equals("0")) {// 领取任务成功
                                UnityNative.OnEvent("task_receive_success,taskId==" + data.getId());
                                checkPermission(position, data);
                                // The reload runs while the download goes on; taskComplete later
                                // finds the task by URL in whatever noFinishList holds at that
                                // moment.
                                getTaskList();
                            } else if (baseMsg.code.equals("200002")) {// 先完成当前任务
                                FrameLayout frameLayout = findViewById(android.R.id.content);
                                DownloadTipPopup downloadTipPopup = new DownloadTipPopup(DownloadActivity.this, frameLayout, "有任务未完成\n请先完成或取消上一任务", 1);
                                frameLayout.addView(downloadTipPopup, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                                downloadTipPopup.setOnCancelListener(DownloadActivity.this);
                            } else if (baseMsg.code.equals("200006") || baseMsg.code.equals("200003")) {
                                getTaskList();
                                String msg = baseMsg.msg != null ? baseMsg.msg : "请重试";
                                SafeToast.show(DownloadActivity.this, msg, Toast.LENGTH_LONG);
                            } else {
                                String msg = baseMsg.msg != null ? baseMsg.msg : "请重试";
                                SafeToast.show(DownloadActivity.this, msg, Toast.LENGTH_LONG);
                            }
                        }
                    }
                });
            }

            @Override
            public void onRequestError() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        avi.smoothToHide();
                        SafeToast.show(DownloadActivity.this, "网络异常，请稍后重试", Toast.LENGTH_LONG);
                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // With this request code and RESULT_OK, the last prepared APK is installed again. Any
        // other result or request code only shows the install tip.
        if (requestCode == INSTALL_CODE) { // 安装app回调
            if (resultCode == Activity.RESULT_OK) {
                // Posting defers the retry until after the current result callback returns.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The retry needs a non-negative position and a non-empty path and id.
                        // preInstallPos defaults to 0, so before any install the two strings are
                        // what block it. Exceptions are swallowed.
                        try {
                            // 回退到task界面时，进行一次安装操作
                            if (preInstallPos >= 0 && !TextUtils.isEmpty(preInstallPath)
                                    && !TextUtils.isEmpty(preInstallTaskId)) {
                                installApk(preInstallPos, preInstallPath, preInstallTaskId);
                            }
                        } catch (Exception e) {

                        }
                    }
                });
            } else {
                toastInstallTip();
            }
        } else {
            toastInstallTip();
        }
    }

    /**
     * A single toast telling the user that installing requires allowing apps from external
     * sources.
     */
    private void toastInstallTip() {
        SafeToast.show(DownloadActivity.this, "安装更新需要允许安装外部来源应用", Toast.LENGTH_LONG);
    }
}
