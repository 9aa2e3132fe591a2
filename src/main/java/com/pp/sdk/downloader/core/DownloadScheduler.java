/*
 * Routes download tasks between a task store and two schedulers, one for silent tasks and one for
 * all others, and reacts to network changes. New tasks are added through taskStore.execute, where
 * addTask returns a create result. Follow-up work is posted through AppRuntime.post, and
 * dispatchByState then retries errored tasks or starts stopped ones. startDownload checks the
 * network, reuses an existing local file, validates the URL and only then queues the task in the
 * pool chosen by selectPool. Network callbacks and the store's error callback move running tasks
 * into error states, and a later non-mobile network resumes tasks stopped for network reasons.
 */
package com.pp.sdk.downloader.core;

import android.content.Context;
import android.net.ConnectivityManager;

import com.pp.sdk.config.ServerUrls;
import com.pp.sdk.downloader.db.RPPSharedPref;
import com.pp.sdk.downloader.info.RPPDTaskInfo;
import com.pp.sdk.downloader.listeners.RPPOnDTaskEventDispatchListener;
import com.pp.sdk.downloader.manager.RPPDTaskTools;
import com.pp.sdk.downloader.tag.RPPConfigTag;
import com.pp.sdk.downloader.tag.RPPDErrTag;
import com.pp.sdk.downloader.tag.RPPDResTypeTag;
import com.pp.sdk.downloader.tag.RPPDStateTag;
import com.pp.sdk.foundation.e.FileUtils;
import com.pp.sdk.foundation.network.NetworkUtils;
import com.pp.sdk.foundation.network.PPNetWorkReceiver;
import com.pp.sdk.foundation.pm.ApkUtils;
import com.pp.sdk.main.AppRuntime;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class DownloadScheduler implements DTaskManager.ErrorCallback, RPPDErrTag, RPPDResTypeTag, RPPDStateTag, PPNetWorkReceiver.OnNetWorkChangeListener {
    /**
     * Holds non-silent tasks, while silentPool holds silent ones. Both pools get the same
     * concurrency limit, from the saved preference and from setMaxTaskCount.
     */
    protected final TaskScheduler downloadPool;
    protected final TaskScheduler silentPool;
    protected TaskNotifier notifier;
    protected DTaskManager taskStore;
    private RPPSharedPref sharedPref;
    private Context context;
    private static volatile DownloadScheduler INSTANCE;
    /**
     * Time of the most recent onNetEmpty call, -1 until the first one. Only onNetEmpty writes it.
     */
    private long lastNetworkEventMs = -1L;

    /**
     * Double-checked locking: the volatile INSTANCE publishes the built scheduler to other
     * threads, and the class lock lets only one constructor call win.
     */
    public static DownloadScheduler getInstance() {
        if (INSTANCE == null) {
            synchronized (DownloadScheduler.class) {
                if (INSTANCE == null) {
                    INSTANCE = new DownloadScheduler();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * taskStore must exist before the pools are built, since both receive it. The network receiver
     * is registered last, after context and the pools it uses in callbacks are assigned.
     */
    private DownloadScheduler() {
        taskStore = DTaskManager.getInstance();
        taskStore.setErrorCallback(this);
        notifier = TaskNotifier.getInstance();
        sharedPref = RPPSharedPref.getInstance(AppRuntime.getAppContext());
        downloadPool = new TaskScheduler(sharedPref.getMaxTaskCnt(), taskStore);
        silentPool = new TaskScheduler(sharedPref.getMaxTaskCnt(), taskStore);
        context = AppRuntime.getAppContext();
        DownloadWriter.startWriter();
        PPNetWorkReceiver.register(context, this);
    }

    public void startTask(RPPDTaskInfo task) {
        if (task != null) {
            dispatchTask(task, D_CREATE_DTASK_SUCCESS_NORMAL);
        }
    }

    /**
     * On taskStore's executor, the task is added and then reported. A plain success result is
     * swapped for successResult, so restarts report D_CREATE_DTASK_SUCCESS_RESTART, while failure
     * and already-exists results are reported as they are.
     */
    private void dispatchTask(final RPPDTaskInfo task, final int successResult) {
        taskStore.execute(new Runnable() {
            @Override
            public void run() {
                // Read before addTask, so that handleTaskState can compare it with the silent flag
                // the task reports afterwards.
                boolean silentTask = task.isSilentTask();
                int sourceType = task.getSourceType();
                int result = DownloadScheduler.this.taskStore.addTask(task);
                DownloadScheduler.this.notifier.notifyTaskAdded(task, result == D_CREATE_DTASK_SUCCESS_NORMAL ? successResult : result);
                DownloadScheduler.this.handleTaskState(task, result, silentTask, sourceType);
            }
        });
    }

    /**
     * Batch form of startTask: all tasks are added in one runnable, followed by a single list
     * notification. That notification is sent only if at least one task counts as added, and
     * removedList carries the tasks whose creation failed.
     */
    public void startTasks(List<RPPDTaskInfo> tasks) {
        if (tasks != null && !tasks.isEmpty()) {
            taskStore.execute(new Runnable() {
                @Override
                public void run() {
                    List<RPPDTaskInfo> addedList = new ArrayList<RPPDTaskInfo>();
                    List<RPPDTaskInfo> removedList = new ArrayList<RPPDTaskInfo>();

                    for(int i = 0; i < tasks.size(); ++i) {
                        final RPPDTaskInfo info = tasks.get(i);
                        final boolean silentTask = info.isSilentTask();
                        int sourceType = info.getSourceType();
                        final int createResult = DownloadScheduler.this.taskStore.addTask(info);
                        switch(createResult) {
                            case D_CREATE_DTASK_FAILED:
                                removedList.add(info);
                                break;
                            case D_CREATE_DTASK_EXIST:
                                // Counted as added when the flag read before addTask was false but
                                // the task now reports silent.
                                if (info.isSilentTask() && !silentTask) {
                                    addedList.add(info);
                                }

                                // An existing task is restored if its silent flag is unchanged. If
                                // it has turned silent, it is paused if running and restored only
                                // when updateSourceType reports a change. A task that stopped
                                // being silent gets no action here.
                                AppRuntime.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (info.isSilentTask() == silentTask) {
                                            DownloadScheduler.this.restoreTask(info);
                                        } else if (info.isSilentTask()) {
                                            if (info.isDownloading()) {
                                                DownloadScheduler.this.pauseTaskInfo(info);
                                            }

                                            if (DownloadScheduler.this.taskStore.updateSourceType(info, sourceType)) {
                                                DownloadScheduler.this.restoreTask(info);
                                            }
                                        }

                                    }
                                });
                                break;
                            // Only newly created tasks go on to handleTaskState; a result not
                            // named in this switch adds the task to neither list.
                            case D_CREATE_DTASK_SUCCESS_NORMAL:
                                addedList.add(info);
                                DownloadScheduler.this.handleTaskState(info, createResult, silentTask, sourceType);
                        }
                    }

                    if (!addedList.isEmpty()) {
                        DownloadScheduler.this.notifier.notifyTaskListAdded(addedList, removedList);
                    }

                }
            });
        }
    }

    /**
     * For an existing task, it restores the task when the silent flag still matches, or else
     * applies sourceType through setTaskSourceType. That case then runs into the shared break, so
     * nothing else happens. New tasks are started through dispatchByState, and failures do
     * nothing.
     */
    private void handleTaskState(final RPPDTaskInfo task, int createResult, boolean silentTask, final int sourceType) {
        AppRuntime.post(new Runnable() {
            @Override
            public void run() {
                switch(createResult) {
                    case D_CREATE_DTASK_EXIST:
                        if (task.isSilentTask() == silentTask) {
                            DownloadScheduler.this.restoreTask(task);
                        } else {
                            DownloadScheduler.this.setTaskSourceType(task.getUniqueId(), sourceType);
                        }
                    case D_CREATE_DTASK_FAILED:
                    default:
                        break;
                    case D_CREATE_DTASK_SUCCESS_NORMAL:
                        DownloadScheduler.this.dispatchByState(task);
                }

            }
        });
    }

    /**
     * Clears the task's wifi-only flag before dispatching, so checkNetworkBlock no longer returns
     * D_ERR_2G3G_NETWORK for it on a mobile network.
     */
    public void resumeTask(long taskId) {
        RPPDTaskInfo task = this.taskStore.getTask(taskId);
        if (task != null) {
            task.setWifiOnly(false);
            this.dispatchByState(task);
        }
    }

    /**
     * Only two states lead anywhere: errored tasks go through checkAndRetry, and stopped ones go
     * straight to startDownload. Waiting, downloading, completed or any other state is left
     * untouched.
     */
    private void dispatchByState(RPPDTaskInfo task) {
        switch(task.getState()) {
            case D_STATE_ERROR:
                this.checkAndRetry(task);
                break;
            case D_STATE_STOP:
                this.startDownload(task);
        }

    }

    public void restartTask(long taskId) {
        RPPDTaskInfo task = this.taskStore.getTask(taskId);
        if (task != null) {
            this.resetAndRestart(task);
        }

    }

    /**
     * A task with no stored copy is simply started. Otherwise the stored record and its files are
     * deleted, and the reset task keeps the old time and signature value before being re-added
     * with the restart result.
     */
    public void restartNewTask(RPPDTaskInfo task) {
        RPPDTaskInfo saved = this.taskStore.getTask(task.getUniqueId());
        if (saved == null) {
            this.startTask(task);
        } else {
            task.resetDTaskInfo();
            task.setTime(saved.getTime());
            task.setSignMD5(saved.getSignMD5());
            this.deleteTask(saved.getUniqueId(), 0, true);
            this.dispatchTask(task, D_CREATE_DTASK_SUCCESS_RESTART);
        }

    }

    /**
     * The task is paused and taken out of its group first. A completed task is then deleted with
     * its files and re-added as a restart. An unfinished one is reset in place and passed to
     * dispatchByState.
     */
    private void resetAndRestart(RPPDTaskInfo task) {
        this.pauseTaskInfo(task);
        this.taskStore.removeGroupTask(task);
        if (task.isCompleted()) {
            this.deleteTask(task.getUniqueId(), 0, true);
            task.resetDTaskInfo();
            this.dispatchTask(task, D_CREATE_DTASK_SUCCESS_RESTART);
        } else {
            task.resetDTaskInfo();
            this.dispatchByState(task);
        }
    }

    /**
     * Only for PP tasks whose local file exists. The file is accepted when the task is not an APK,
     * is a patch update, or ApkUtils validates it. In that case the temp download path is removed,
     * the task is marked DOWNLOADING, and the progress and COMPLETED state are posted later. A
     * rejected file is deleted and false is returned, so a normal download follows.
     */
    private boolean tryUseLocalFile(RPPDTaskInfo task) {
        if (task.isPPTask()) {
            final File file = new File(task.getLocalPath());
            if (file != null && file.exists()) {
                if (!task.isApkFile() || task.isPatchUpdate() || ApkUtils.isValidApk(this.context, task.getLocalPath())) {
                    FileUtils.deleteRecursively(task.getTmpDPath());
                    task.setFileSize(file.length());
                    task.setBpSupport(true);
                    this.taskStore.setTaskState(task, D_STATE_DOWNLOADING);
                    AppRuntime.post(new Runnable() {
                        @Override
                        public void run() {
                            DownloadScheduler.this.taskStore.updateProgress(task, file.length(), 0L);
                            DownloadScheduler.this.taskStore.setTaskState(task, D_STATE_COMPLETED);
                        }
                    });
                    return true;
                }

                FileUtils.deleteRecursively(task.getLocalPath());
            }
        }

        return false;
    }

    /**
     * The order of checks matters. A network block records its error and stops. A usable local
     * file finishes the task without networking. A malformed URL records D_ERR_URL_ERR. A lost
     * temp file triggers a full reset. Only after all of these is the task queued in its pool.
     */
    private void startDownload(RPPDTaskInfo task) {
        int error = this.checkNetworkBlock(task);
        if (error != D_ERR_NONE) {
            this.taskStore.setTaskError(task, error);
        } else if (!this.tryUseLocalFile(task)) {
            try {
                new URL(task.getDUrl());
            } catch (MalformedURLException e) {
                this.taskStore.setTaskError(task, D_ERR_URL_ERR);
                return;
            }

            if (task.isDTmpFileLost()) {
                this.resetAndRestart(task);
            } else {
                this.selectPool(task).addTask(task);
            }
        }
    }

    /**
     * Errored tasks that RPPDTaskTools marks for deletion or retry are reset and restarted. The
     * exception is a silent wifi-update task marked for deletion, which keeps its error. Any other
     * errored task is retried as it is through startDownload.
     */
    private void checkAndRetry(RPPDTaskInfo task) {
        if (RPPDTaskTools.isNeedDeleteDTask(task)) {
            if (task.isSilentTask() && task.isWifiUpdated()) {
                return;
            }

            this.resetAndRestart(task);
        } else if (RPPDTaskTools.isNeedRetryDTask(task)) {
            this.resetAndRestart(task);
        } else {
            this.startDownload(task);
        }

    }

    // 1: no network, 2: task needs wifi but wifi is not connected, -1: may start
    private int checkNetworkBlock(RPPDTaskInfo task) {
        // Example: on mobile, a wifi-only task gets D_ERR_2G3G_NETWORK. The same task on wifi, or
        // a task that is not wifi-only on mobile, gets D_ERR_NONE.
        if (!NetworkUtils.isConnected(this.context)) {
            return D_ERR_NO_NETWORK;
        } else {
            return !NetworkUtils.isWifiConnected(this.context) && task.isWifiOnly() ? D_ERR_2G3G_NETWORK : D_ERR_NONE;
        }
    }

    public void pauseTask(long taskId) {
        RPPDTaskInfo task = this.taskStore.getTask(taskId);
        if (task != null) {
            this.pauseTaskInfo(task);
        }

    }

    /**
     * Only waiting or downloading tasks are forwarded to their pool for pausing; any other state
     * is ignored.
     */
    public void pauseTaskInfo(RPPDTaskInfo task) {
        switch(task.getState()) {
            case D_STATE_WAITING:
            case D_STATE_DOWNLOADING:
                this.selectPool(task).pauseTask(task);
            default:
                break;
        }

    }

    public void pauseTasks(List<RPPDTaskInfo> tasks) {
        if (tasks != null && !tasks.isEmpty()) {
            for(int i = 0; i < tasks.size(); ++i) {
                if (tasks.get(i) != null) {
                    this.pauseTask(tasks.get(i).getUniqueId());
                }
            }
        }

    }

    /**
     * A task that is not downloading is removed directly. An unfinished task always loses its
     * files, and a completed one only when deleteFile is true. For example, a completed task with
     * deleteFile false calls deleteFiles(false). A downloading task's deletion is handed to its
     * pool instead.
     */
    public void deleteTask(long taskId, int event, boolean deleteFile) {
        RPPDTaskInfo task = this.taskStore.getTask(taskId);
        if (task != null) {
            if (!task.isDownloading()) {
                task.deleteFiles(!task.isCompleted() || deleteFile);
                this.taskStore.deleteTask(task, event);
            } else {
                this.selectPool(task).deleteTask(task, event);
            }
        }

    }

    /**
     * Running tasks are paused in their pools first. After that, the store deletes the whole list
     * at once with the given event and file flag.
     */
    public void deleteTasks(List<RPPDTaskInfo> tasks, int event, boolean deleteFile) {
        if (tasks != null && !tasks.isEmpty()) {
            for(int i = tasks.size() - 1; i >= 0; --i) {
                RPPDTaskInfo task = tasks.get(i);
                if (task.isDownloading()) {
                    this.selectPool(task).pauseTask(task);
                }
            }

            this.taskStore.deleteTasks(tasks, event, deleteFile);
        }

    }

    /**
     * Values outside 1..MAX_TASK_CNT, or equal to the saved value, are ignored. Otherwise the
     * preference is committed and both pools get the new limit.
     */
    public void setMaxTaskCount(int maxCount) {
        if (maxCount > 0 && maxCount <= RPPConfigTag.MAX_TASK_CNT) {
            if (maxCount != this.sharedPref.getMaxTaskCnt()) {
                this.sharedPref.setMaxTaskCnt(maxCount);
                this.sharedPref.commit();
                this.downloadPool.setMaxConcurrent(maxCount);
                this.silentPool.setMaxConcurrent(maxCount);
            }

        }
    }

    /**
     * Acts only when the value differs from the saved preference or reapply is set. savePref
     * decides whether the preference is written, and reapply alone decides whether running tasks
     * are re-evaluated. For example, setWifiOnly(true, false, true) with a changed value only
     * saves it, while reapply with false resumes network-stopped tasks even on mobile.
     */
    public void setWifiOnly(final boolean wifiOnly, final boolean reapply, boolean savePref) {
        if (RPPSharedPref.getInstance(AppRuntime.getAppContext()).isWifiOnly() != wifiOnly || reapply) {
            if (savePref) {
                this.sharedPref.setWifiOnly(wifiOnly);
                this.sharedPref.commit();
            }

            if (reapply) {
                this.handleNetworkSwitch(wifiOnly, false);
            }

        }
    }

    /**
     * Does nothing unless the server config asks for wifi confirmation and the device is on
     * mobile. Then silent wifi-update downloads are paused and other wifi-only downloads get
     * D_ERR_2G3G_NETWORK. Any exception is printed and swallowed.
     */
    public void checkDownloadsOnMobile() {
        try {
            List<RPPDTaskInfo> allTasks = this.taskStore.getAllTasks();
            if (allTasks != null && ServerUrls.isConfirmDownloadInWifi() && NetworkUtils.isMobileConnected(this.context)) {
                int i = 0;

                for(int size = allTasks.size(); i < size; ++i) {
                    RPPDTaskInfo task = allTasks.get(i);
                    if (task.isDownloading()) {
                        if (task.isSilentTask() && task.isWifiUpdated()) {
                            this.pauseTaskInfo(task);
                        } else if (task.isWifiOnly()) {
                            this.selectPool(task).setTaskError(task, D_ERR_2G3G_NETWORK);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * With stopOnMobile set and no wifi, every downloading task, wifi-only or not, gets
     * D_ERR_2G3G_NETWORK when mobile is up. The event fires only if notify is set and a task
     * changed, and both pools then dispatch. If there is no connection at all, nothing happens.
     */
    private void handleNetworkSwitch(boolean stopOnMobile, boolean notify) {
        List<RPPDTaskInfo> tasks = this.taskStore.getAllTasks();
        if (tasks != null) {
            if (stopOnMobile && !NetworkUtils.isWifiConnected(this.context)) {
                if (NetworkUtils.isMobileConnected(this.context)) {
                    boolean stateChanged = false;

                    for(int i = 0; i < tasks.size(); ++i) {
                        RPPDTaskInfo task = tasks.get(i);
                        if (task.isDownloading()) {
                            this.selectPool(task).setTaskError(task, D_ERR_2G3G_NETWORK);
                            stateChanged = true;
                        }
                    }

                    if (stateChanged && notify) {
                        this.notifier.notifyEvent(RPPOnDTaskEventDispatchListener.RPPDEventTag.D_EVENT_DOWNLOADER_2G3G_ERROR, null);
                    }

                    this.downloadPool.dispatch();
                    this.silentPool.dispatch();
                }
            } else {
                // Otherwise, non-silent tasks stopped for mobile or for no network are resumed,
                // and resumeTask clears their wifi-only flag.
                for(int i = 0; i < tasks.size(); ++i) {
                    RPPDTaskInfo task = tasks.get(i);
                    if (!task.isSilentTask() && (task.getErrCode() == D_ERR_2G3G_NETWORK || task.getErrCode() == D_ERR_NO_NETWORK)) {
                        this.resumeTask(task.getUniqueId());
                    }
                }
            }
        }

    }

    /**
     * Pauses every running task through its pool without setting an error code.
     */
    public void pauseAllDownloading() {
        List<RPPDTaskInfo> tasks = this.taskStore.getAllTasks();
        if (tasks != null) {
            for(int i = 0; i < tasks.size(); ++i) {
                RPPDTaskInfo task = tasks.get(i);
                if (task.isDownloading()) {
                    this.pauseTaskInfo(task);
                }
            }
        }

    }

    /**
     * Called from the delayed check in onNetEmpty. It gives every running task D_ERR_NO_NETWORK
     * and notifies once if any task changed. handleNetworkSwitch can later resume the non-silent
     * ones.
     */
    private void stopDownloadsForNoNetwork() {
        List<RPPDTaskInfo> tasks = this.taskStore.getAllTasks();
        if (tasks != null) {
            boolean stateChanged = false;

            for(int i = 0; i < tasks.size(); ++i) {
                RPPDTaskInfo task = tasks.get(i);
                if (task.isDownloading()) {
                    this.selectPool(task).setTaskError(task, D_ERR_NO_NETWORK);
                    stateChanged = true;
                }
            }

            if (stateChanged) {
                this.notifier.notifyEvent(RPPOnDTaskEventDispatchListener.RPPDEventTag.D_EVENT_DOWNLOADER_NO_NETWORK, null);
            }
        }

    }

    /**
     * Applies only to silent tasks. A running one is paused, a wifi-update action is cleared, and
     * if the store reports a changed source type the task is announced as newly added and
     * restored.
     */
    public void setTaskSourceType(long taskId, final int sourceType) {
        RPPDTaskInfo task = this.taskStore.getTask(taskId);
        if (task != null && task.isSilentTask()) {
            if (task.isDownloading()) {
                this.pauseTaskInfo(task);
            }

            if (task.getActionType() == D_ACTION_TYPE_WIFI_UPDATE) {
                task.setActionType(D_ACTION_TYPE_NONE);
            }

            if (this.taskStore.updateSourceType(task, sourceType)) {
                this.notifier.notifyTaskAdded(task, D_CREATE_DTASK_SUCCESS_NORMAL);
                this.restoreTask(task);
            }
        }

    }

    /**
     * A completed task whose file is gone is downloaded again. One whose file exists only has its
     * start time zeroed and listeners told. An unfinished, idle task that the network affects
     * takes the global wifi-only preference before dispatchByState.
     */
    private void restoreTask(RPPDTaskInfo task) {
        if (task.isCompleted()) {
            if (!task.isDFileExist()) {
                this.resetAndRestart(task);
            } else {
                task.setStartTime(0L);
                this.notifier.notifyTaskStateChanged(task);
            }
        } else {
            if (!task.isDownloading() && !task.isNotImpactByNetwork()) {
                task.setWifiOnly(this.sharedPref.isWifiOnly());
            }

            this.dispatchByState(task);
        }

    }

    /**
     * A running task is paused before its no-schedule flag changes. It is dispatched again only
     * when the store reports a change and the task is not completed.
     */
    public void setTaskNoSchedule(long taskId, boolean noNeedSchedule) {
        RPPDTaskInfo task = this.taskStore.getTask(taskId);
        if (task != null) {
            if (task.isDownloading()) {
                this.pauseTask(taskId);
            }

            if (this.taskStore.updateNoSchedule(task, noNeedSchedule) && !task.isCompleted()) {
                this.dispatchByState(task);
            }
        }

    }

    /**
     * Same pattern as setTaskNoSchedule, but after updateTaskFrom succeeds it is newTask, not
     * oldTask, that is dispatched.
     */
    public void replaceTask(long taskId, RPPDTaskInfo newTask) {
        RPPDTaskInfo oldTask = this.taskStore.getTask(taskId);
        if (oldTask != null) {
            if (oldTask.isDownloading()) {
                this.pauseTask(taskId);
            }

            if (this.taskStore.updateTaskFrom(oldTask, newTask) && !newTask.isCompleted()) {
                this.dispatchByState(newTask);
            }
        }

    }

    /**
     * Registered as the store's error callback in the constructor. It marks every running task
     * with D_ERR_DB_ERR through its pool.
     */
    @Override
    public void onError() {
        List<RPPDTaskInfo> allTasks = this.taskStore.getAllTasks();
        if (allTasks != null) {
            for(int i = 0; i < allTasks.size(); ++i) {
                RPPDTaskInfo task = allTasks.get(i);
                if (task.isDownloading()) {
                    this.selectPool(task).setTaskError(task, D_ERR_DB_ERR);
                }
            }
        }

    }

    /**
     * Goes through taskStore.execute, the same path that task additions use.
     */
    public void importTasks(final List<RPPDTaskInfo> tasks, final List<String> paths) {
        this.taskStore.execute(new Runnable() {
            @Override
            public void run() {
                DownloadScheduler.this.taskStore.importTasks(tasks, paths);
            }
        });
    }

    /**
     * Pause, delete and error calls route through here, so a task is always addressed in the pool
     * its silent flag selects.
     */
    private TaskScheduler selectPool(RPPDTaskInfo task) {
        return task.isSilentTask() ? this.silentPool : this.downloadPool;
    }

    /**
     * Mobile counts as a reason to stop regardless of the saved wifi-only preference; any other
     * type resumes network-stopped tasks.
     */
    @Override
    public void onNetType(int networkType) {
        this.handleNetworkSwitch(networkType == ConnectivityManager.TYPE_MOBILE, true);
    }

    @Override
    public void onNetEmpty() {
        // Each call restamps the time, so only the newest pending check can act. Example with
        // delay D and events at 0 and 5 s: the first check runs at D and sees D-5 s < D, so it
        // skips. The second runs at D+5 s, sees exactly D, and stops running tasks if the device
        // is still offline.
        this.lastNetworkEventMs = System.currentTimeMillis();
        // if still offline 20 seconds after the last event, update running tasks
        AppRuntime.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!NetworkUtils.isConnected(DownloadScheduler.this.context) && System.currentTimeMillis() - DownloadScheduler.this.lastNetworkEventMs >= RPPConfigTag.NO_NETWORK_DELAY_TIME) {
                    DownloadScheduler.this.stopDownloadsForNoNetwork();
                }

            }
        }, RPPConfigTag.NO_NETWORK_DELAY_TIME);
    }
}
