/*
 * Keeps a singleton cache of installed packages keyed by package name. The cache is filled on a
 * background executor at construction and kept current from package add and remove callbacks once
 * loading finishes. Install, uninstall and copy requests arrive as PackageTask objects through
 * addTask, are tracked by package name and run on one SerialExecutor per kind, with every listener
 * callback posted through AppRuntime. Their outcomes are confirmed later in onPackageAdded and
 * onPackageRemoved, which look up the task stored in pendingInstalls or updateTasks. Update data
 * is fetched with request command 17 carrying local app beans, then merged into updateApps and
 * into each matching PPLocalAppBean. addTask ignores tasks, and requestUpdates skips the network
 * fetch, until isLoaded returns true.
 */
package com.pp.sdk.foundation.pm;

import android.text.TextUtils;

import com.pp.sdk.bean.PPLocalAppBean;
import com.pp.sdk.bean.PPUpdateAppBean;
import com.pp.sdk.response.ListData;
import com.pp.sdk.foundation.d.SerialExecutor;
import com.pp.sdk.foundation.e.FileUtils;
import com.pp.sdk.foundation.http.HttpFacade;
import com.pp.sdk.foundation.http.HttpRequest;
import com.pp.sdk.foundation.http.HttpTaskManager;
import com.pp.sdk.foundation.http.data.HttpError;
import com.pp.sdk.foundation.http.data.HttpResponse;
import com.pp.sdk.foundation.path.PathResolver;
import com.pp.sdk.foundation.system.PackageUtils;
import com.pp.sdk.main.AppRuntime;
import com.pp.sdk.task.SdkConfig;
import com.pp.sdk.ui.download.DownloadLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalAppManager implements PPPackageReceiver.PackageListener {
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private static volatile LocalAppManager instance;
    /**
     * Installed packages by package name. It stays null until the background scan assigns it,
     * which is exactly what isLoaded tests.
     */
    private Map<String, PPLocalAppBean> localApps;
    /**
     * Set after a non-forced fetch succeeds. While it is true, non-forced update requests reuse
     * updateApps instead of going to the network.
     */
    private boolean updateChecked = false;
    private android.content.Context context = AppRuntime.getAppContext();
    private android.content.res.Resources resources = context.getResources();
    private PathResolver pathResolver = PathResolver.getInstance();
    /**
     * One executor per kind of work; removeTask cancels pending install and copy runnables through
     * installExecutor and copyExecutor.
     */
    private SerialExecutor installExecutor = new SerialExecutor();
    private SerialExecutor uninstallExecutor = new SerialExecutor();
    private SerialExecutor verifyExecutor = new SerialExecutor();
    private SerialExecutor copyExecutor = new SerialExecutor();
    private SerialExecutor taskExecutor = new SerialExecutor();
    private SerialExecutor networkExecutor = new SerialExecutor();
    private SerialExecutor scanExecutor = new SerialExecutor();
    /**
     * Each notifier walks these lists from the most recently added listener back to the first.
     */
    private java.util.ArrayList<TaskStatusListener> statusListeners = new java.util.ArrayList<>(10);
    private java.util.ArrayList<TaskListener> taskListeners = new java.util.ArrayList<>(50);
    private java.util.ArrayList<UpdateAppListener> updateListeners = new java.util.ArrayList<>(5);
    /**
     * Tasks accepted by addTask, keyed by package name, so a package can have only one tracked
     * task at a time.
     */
    private Map<String, PackageTask> tasksByPackage = new HashMap<>(10);
    /**
     * Install tasks waiting for onPackageAdded, keyed by the package name read from the archive.
     * The map is written from the install executor and from onPackageRemoved, and read in
     * onPackageAdded.
     */
    private Map<String, PackageTask> pendingInstalls = java.util.Collections.synchronizedMap(new HashMap<>(5));
    /**
     * Parent install tasks of linked uninstall tasks, submitted by onPackageRemoved after the
     * package is gone.
     */
    private Map<String, PackageTask> waitingTasks = new HashMap<>(5);
    /**
     * Tasks that receive an extra status-1 event when their package is added.
     */
    private Map<String, PackageTask> deferredTasks = new HashMap<>(5);
    /**
     * Uninstall tasks awaiting onPackageRemoved, so the removal is reported against the requesting
     * task rather than a synthesized one.
     */
    private Map<String, PackageTask> updateTasks = java.util.Collections.synchronizedMap(new HashMap<>(5));
    /**
     * Apps with an available update. The list is replaced wholesale after each full fetch and
     * patched per package after installs.
     */
    private java.util.List<PPUpdateAppBean> updateApps = new java.util.ArrayList<>();

    public static LocalAppManager getInstance() {
        if (instance == null) {
            synchronized (LocalAppManager.class) {
                if (instance == null) {
                    instance = new LocalAppManager();
                }
            }
        }
        return instance;
    }

    private LocalAppManager() {
        // Only schedules the scan, so getInstance returns before localApps is filled.
        loadInstalledPackages(context);
    }

    public boolean isLoaded() {
        return localApps != null;
    }

    private void loadInstalledPackages(final android.content.Context context) {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                // Prevents a second scan once localApps is set.
                if (!isLoaded()) {
                    Map<String, PPLocalAppBean> map = new HashMap<>();
                    try {
                        // PathResolver.init runs before localApps is assigned, and addTask only
                        // schedules copies, which call resolve, after that assignment.
                        pathResolver.init();
                        List<android.content.pm.PackageInfo> packages = PackageUtils.getInstalledPackages(context);
                        for (int i = 0; i < packages.size(); i++) {
                            android.content.pm.PackageInfo packageInfo = packages.get(i);
                            if (packageInfo != null) {
                                map.put(packageInfo.packageName, new PPLocalAppBean(LocalAppManager.this.context, packageInfo));
                            }
                        }
                    } finally {
                        // Assigned in finally so isLoaded becomes true even if the scan throws,
                        // keeping whatever entries were collected. The exception still leaves the
                        // runnable.
                        localApps = map;
                        AppRuntime.post(new Runnable() {
                            @Override
                            public void run() {
                                // The package receiver is registered only after the map exists,
                                // since onPackageAdded and onPackageRemoved write into localApps.
                                if (LocalAppManager.instance != null) {
                                    PPPackageReceiver.addListener(LocalAppManager.this.context, LocalAppManager.instance);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    public java.util.List<PPUpdateAppBean> getUpdateApps() {
        return updateApps;
    }

    public void addStatusListener(TaskStatusListener listener) {
        statusListeners.add(listener);
    }

    public void addTaskListener(TaskListener listener) {
        taskListeners.add(listener);
    }

    /**
     * The listener is kept for later update events and also gets a one-off onUpdateResult for this
     * request. That callback passes the updateApps field, not the list given to onUpdates, and
     * after a network fetch the same listener also hears notifyUpdateResult.
     */
    public void addUpdateListener(boolean forceRefresh, final UpdateAppListener listener) {
        updateListeners.add(listener);
        requestUpdates(forceRefresh, new UpdateListener() {
            @Override
            public void onUpdates(List<PPUpdateAppBean> updates, int state) {
                listener.onUpdateResult(updateApps, state);
            }
        });
    }

    /**
     * Copies localApps.values() on taskExecutor and hands the copy to the listener through
     * AppRuntime. localApps must already be set when the runnable runs.
     */
    public void queryLocalApps(final LocalAppsListener listener) {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    final List<PPLocalAppBean> apps = new ArrayList<>(localApps.values());
                    AppRuntime.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onLocalAppsLoaded(apps);
                        }
                    });
                }
            }
        });
    }

    public void checkUpdates(UpdateListener listener) {
        requestUpdates(false, listener);
    }

    /**
     * With forceRefresh false and a non-forced fetch already done, the cached updateApps is
     * delivered with state 1. Otherwise a fetch runs only if the installed list is loaded; if it
     * is not, the listener receives nothing.
     */
    public void requestUpdates(final boolean forceRefresh, final UpdateListener listener) {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                if (!forceRefresh && updateChecked) {
                    dispatchUpdates(updateApps, listener, 1);
                } else if (isLoaded()) {
                    fetchUpdates(forceRefresh, listener);
                }
            }
        });
    }

    public void setUpdateChecked(boolean checked) {
        updateChecked = checked;
    }

    private void fetchUpdates(final boolean forceRefresh, final UpdateListener listener) {
        networkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Checked again on networkExecutor because an earlier queued non-forced fetch may
                // have completed in the meantime.
                if (!forceRefresh && updateChecked) {
                    if (listener != null) {
                        dispatchUpdates(updateApps, listener, 1);
                    }
                } else {
                    HttpRequest request = new HttpRequest();
                    request.command = 17;
                    // The request body is every installed app bean.
                    request.putParam("content", new ArrayList(localApps.values()));
                    HttpFacade.getInstance().executeSync(request, new HttpTaskManager.ResultListener() {
                        @Override
                        public boolean onResult(int command, int groupId, HttpRequest request, HttpResponse response) {
                            // A forced refresh does not set updateChecked, so a later non-forced
                            // request still fetches once if none has succeeded yet.
                            if (!forceRefresh) {
                                setUpdateChecked(true);
                            }
                            ListData listData = (ListData) response;
                            // Walking from the end lets entries be removed by index without
                            // skipping any. With entries 0..2, removing index 2 still leaves 1 and
                            // 0 to visit.
                            for (int i = listData.listData.size() - 1; i >= 0; i--) {
                                PPUpdateAppBean bean = (PPUpdateAppBean) listData.listData.get(i);
                                // When SdkConfig.code is 2015, entries with resType 1 are dropped
                                // from the result.
                                if (SdkConfig.code == 2015 && bean.resType == 1) {
                                    listData.listData.remove(i);
                                } else {
                                    PPLocalAppBean localBean = localApps.get(bean.packageName);
                                    if (localBean != null) {
                                        // Each surviving update bean takes the installed
                                        // versionName and appType and is linked to its local bean,
                                        // so needUpdate and getUpdateBean see it.
                                        bean.oldVersion = localBean.versionName;
                                        bean.appType = localBean.appType;
                                        localBean.setUpdateBean(bean);
                                    }
                                }
                            }
                            // The response list object itself becomes updateApps, so later
                            // removals through removeUpdateApp change that same list.
                            updateApps = listData.listData;
                            notifyUpdateResult(listData.listData, 1);
                            dispatchUpdates(listData.listData, listener, 1);
                            return false;
                        }

                        @Override
                        public boolean onResult(int command, int groupId, HttpRequest request, HttpError error) {
                            // On failure, update listeners see the error code only when nothing is
                            // cached. With cached updates they get state 1 and the old list, while
                            // the per-request listener always gets the error code.
                            if (updateApps.isEmpty()) {
                                notifyUpdateResult(updateApps, error.errorCode);
                            } else {
                                notifyUpdateResult(updateApps, 1);
                            }
                            dispatchUpdates(updateApps, listener, error.errorCode);
                            return false;
                        }
                    });
                }
            }
        });
    }

    /**
     * Refreshes update data for the given packages only; names missing from localApps are skipped.
     * No request is sent if none remain, and errors are ignored.
     */
    public void checkUpdatesForPackages(final List<String> packageNames) {
        networkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                List<Object> beans = new ArrayList<>(packageNames.size());
                for (int i = 0; i < packageNames.size(); i++) {
                    PPLocalAppBean bean = getLocalApp(packageNames.get(i));
                    if (bean != null) {
                        beans.add(bean);
                    }
                }
                if (!beans.isEmpty()) {
                    HttpRequest request = new HttpRequest();
                    request.command = 17;
                    request.putParam("content", beans);
                    HttpFacade.getInstance().executeSync(request, new HttpTaskManager.ResultListener() {
                        @Override
                        public boolean onResult(int command, int groupId, HttpRequest request, HttpResponse response) {
                            ListData listData = (ListData) response;
                            List<PPUpdateAppBean> changed = new ArrayList<>();
                            for (int i = listData.listData.size() - 1; i >= 0; i--) {
                                PPUpdateAppBean bean = (PPUpdateAppBean) listData.listData.get(i);
                                if (SdkConfig.code == 2015 && bean.resType == 1) {
                                    listData.listData.remove(i);
                                } else {
                                    PPLocalAppBean localBean = localApps.get(bean.packageName);
                                    if (localBean != null) {
                                        bean.oldVersion = localBean.versionName;
                                        bean.appType = localBean.appType;
                                        localBean.setUpdateBean(bean);
                                        changed.add(bean);
                                    }
                                    // Existing updateApps entries for this package are removed and
                                    // reported with keep false even when no local bean matched.
                                    // Only matched beans are re-added below.
                                    for (int j = updateApps.size() - 1; j >= 0; j--) {
                                        if (updateApps.get(j).packageName.equals(bean.packageName)) {
                                            notifyUpdateRemoved(updateApps.remove(j), false);
                                        }
                                    }
                                }
                            }
                            // changed holds beans in reverse response order because of the
                            // backward walk.
                            updateApps.addAll(changed);
                            notifyUpdatesChanged(changed);
                            return false;
                        }

                        @Override
                        public boolean onResult(int command, int groupId, HttpRequest request, HttpError error) {
                            return false;
                        }
                    });
                }
            }
        });
    }

    /**
     * Posts the callback through AppRuntime; a null listener makes it a no-op.
     */
    private void dispatchUpdates(final List<PPUpdateAppBean> updates, final UpdateListener listener, final int state) {
        AppRuntime.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onUpdates(updates, state);
                }
            }
        });
    }

    public PPLocalAppBean getLocalApp(String packageName) {
        // Returns null both before loading finishes and for unknown packages.
        return localApps == null ? null : localApps.get(packageName);
    }

    public PackageTask getTask(String packageName) {
        return tasksByPackage.get(packageName);
    }

    /**
     * The bean's package must still be in localApps, because its update link is cleared there.
     * keep is passed unchanged to onUpdateRemoved.
     */
    public boolean removeUpdateApp(PPUpdateAppBean bean, boolean keep) {
        boolean removed = updateApps.remove(bean);
        if (removed) {
            localApps.get(bean.packageName).setUpdateBean(null);
            notifyUpdateRemoved(bean, keep);
        }
        return removed;
    }

    public void runInBackground(Runnable runnable) {
        taskExecutor.execute(runnable);
    }

    /**
     * The task leaves tracking before any cancel attempt. Install and copy tasks count as
     * cancelled only if their executor's cancel succeeds, while other types report true without
     * touching an executor. Listeners get state 105 only when the result is true.
     */
    public boolean removeTask(String packageName) {
        boolean cancelled = false;
        PackageTask task = tasksByPackage.remove(packageName);
        if (task == null) {
            return cancelled;
        }
        cancelled = true;
        switch (task.type) {
            case 1:
                cancelled = installExecutor.cancel(task);
                break;
            case 6:
                cancelled = copyExecutor.cancel(task);
                break;
            default:
                break;
        }
        if (cancelled) {
            notifyTaskListeners(task, 105);
        }
        return cancelled;
    }

    public void addTask(PackageTask task) {
        // A task is ignored when it is null, while the installed list is still loading, when its
        // package already has a tracked task, or when its type is not 1, 6 or 2.
        if (task != null && isLoaded() && !tasksByPackage.containsKey(task.packageName)) {
            switch (task.type) {
                case 1:
                    startInstall(task);
                    break;
                case 6:
                    startCopy(task);
                    break;
                case 2:
                    startUninstall(task);
                    break;
                default:
                    break;
            }
        }
    }

    private void startInstall(final PackageTask task) {
        tasksByPackage.put(task.packageName, task);
        notifyTaskListeners(task, 141);
        // matches delegates to PackageTask.equals, so any object equal by package name matches
        // this runnable.
        installExecutor.execute(new SerialExecutor.MatchableRunnable() {
            @Override
            public void run() {
                // A missing file fails with -1000007 and an unparsable archive with -2, both
                // before anything is put in pendingInstalls.
                if (!FileUtils.exists(task.filePath)) {
                    notifyStatusListeners(task, -1000007);
                    return;
                }
                android.content.pm.PackageInfo info = PackageUtils.getArchivePackageInfo(context, task.filePath);
                if (info == null) {
                    notifyStatusListeners(task, -2);
                    return;
                }
                // Keyed by the archive's own package name, which is what onPackageAdded receives,
                // not by task.packageName.
                pendingInstalls.put(info.packageName, task);
                notifyTaskListeners(task, 131);
                DownloadLogger.reportInstallStart(task);
                PackageUtils.installApk(context, task.filePath);
                // Sent after installApk returns; notifyStatusListeners delays this code by 200 ms.
                // The install result itself arrives later through onPackageAdded.
                notifyStatusListeners(task, -1000003);
            }

            @Override
            public boolean matches(Object o) {
                return task.equals(o);
            }
        });
    }

    private void startUninstall(final PackageTask task) {
        tasksByPackage.put(task.packageName, task);
        // A linked uninstall carries its install task as parentTask, parked here until
        // onPackageRemoved submits it.
        if (task.parentTask != null) {
            waitingTasks.put(task.packageName, task.parentTask);
        }
        notifyTaskListeners(task, 141);
        uninstallExecutor.execute(new SerialExecutor.MatchableRunnable() {
            @Override
            public void run() {
                // Recorded before uninstallApp so onPackageRemoved can find this task.
                updateTasks.put(task.packageName, task);
                PackageUtils.uninstallApp(context, task.packageName);
                notifyStatusListeners(task, -1000003);
            }

            @Override
            public boolean matches(Object o) {
                return task.equals(o);
            }
        });
    }

    private void startCopy(final PackageTask task) {
        tasksByPackage.put(task.packageName, task);
        notifyTaskListeners(task, 140);
        copyExecutor.execute(new SerialExecutor.MatchableRunnable() {
            @Override
            public void run() {
                notifyTaskListeners(task, 130);
                String path = pathResolver.resolve(task.taskId, task.packageName, task.label, task.filePath);
                // An empty resolved path counts as failure, reported with -1000000.
                if (TextUtils.isEmpty(path)) {
                    notifyStatusListeners(task, -1000000);
                    return;
                }
                notifyStatusListeners(task, 1);
                // filePath now points at the resolved location, which the follow-up install task
                // inherits.
                task.filePath = path;
                dispatchReadyTask(task);
            }

            @Override
            public boolean matches(Object o) {
                return task.equals(o);
            }
        });
    }

    private void dispatchReadyTask(final PackageTask task) {
        // Only tasks created ready, through createTaskWithFile with verified true, continue. A
        // type-6 task becomes a type-1 task with the same metadata, submitted through addTask,
        // which skips it if the package still has a tracked task.
        if (task.isReady()) {
            AppRuntime.post(new Runnable() {
                @Override
                public void run() {
                    switch (task.type) {
                        case 6:
                            PackageTask installTask = PackageTask.createFullTask(task.taskId, task.packageName, task.label, task.filePath, task.versionName, task.versionCode, task.description, task.resourceType, task.resourceSubtype);
                            addTask(installTask);
                            return;
                        default:
                            return;
                    }
                }
            });
        }
    }

    /**
     * State 1 goes to onTaskStateChanged and every other value to onTaskFailed. Afterwards a task
     * with notifyEnabled leaves tasksByPackage and is broadcast as 105; any other task is
     * re-broadcast with its current state.
     */
    private void notifyStatusListeners(final PackageTask task, final int state) {
        AppRuntime.postDelayed(new Runnable() {
            @Override
            public void run() {
                int i;
                if (state == 1) {
                    for (i = statusListeners.size() - 1; i >= 0; i--) {
                        statusListeners.get(i).onTaskStateChanged(task);
                    }
                } else {
                    for (i = statusListeners.size() - 1; i >= 0; i--) {
                        statusListeners.get(i).onTaskFailed(task, state);
                    }
                }
                if (task.notifyEnabled) {
                    tasksByPackage.remove(task.packageName);
                    notifyTaskListeners(task, 105);
                    return;
                }
                notifyTaskListeners(task, task.state);
            }
        }, state == -1000003 ? 200 : 0);
    }

    private void notifyTaskListeners(final PackageTask task, final int state) {
        AppRuntime.post(new Runnable() {
            @Override
            public void run() {
                // task.state is assigned inside the posted runnable, so it changes when the event
                // is delivered, not when this method is called.
                task.state = state;
                int i = taskListeners.size() - 1;
                while (true) {
                    if (i < 0) {
                        return;
                    }
                    taskListeners.get(i).onTaskChanged(task);
                    i--;
                }
            }
        });
    }

    private void notifyUpdatesChanged(final List<PPUpdateAppBean> changed) {
        AppRuntime.post(new Runnable() {
            @Override
            public void run() {
                int i = updateListeners.size() - 1;
                while (true) {
                    if (i < 0) {
                        return;
                    }
                    updateListeners.get(i).onUpdatesChanged(changed);
                    i--;
                }
            }
        });
    }

    private void notifyUpdateRemoved(final PPUpdateAppBean bean, final boolean keep) {
        AppRuntime.post(new Runnable() {
            @Override
            public void run() {
                int i = updateListeners.size() - 1;
                while (true) {
                    if (i < 0) {
                        return;
                    }
                    updateListeners.get(i).onUpdateRemoved(bean, keep);
                    i--;
                }
            }
        });
    }

    /**
     * Used for full fetch results; state is 1 on success or an HTTP error code.
     */
    private void notifyUpdateResult(final List<PPUpdateAppBean> beans, final int state) {
        AppRuntime.post(new Runnable() {
            @Override
            public void run() {
                int i = updateListeners.size() - 1;
                while (true) {
                    if (i < 0) {
                        return;
                    }
                    updateListeners.get(i).onUpdateResult(beans, state);
                    i--;
                }
            }
        });
    }

    @Override
    public void onPackageAdded(String packageName, boolean replacing) {
        // Nothing happens when package info cannot be read. Otherwise the local bean is created or
        // refreshed in place with resetBean.
        android.content.pm.PackageInfo info = PackageUtils.getPackageInfoWithSignature(context, packageName);
        if (info != null) {
            PPLocalAppBean bean = getLocalApp(packageName);
            if (bean == null) {
                bean = new PPLocalAppBean(context, info);
                localApps.put(packageName, bean);
            } else {
                bean.resetBean(context, info);
            }
            // An install waiting for this package's removal is discarded once the package is
            // present again.
            waitingTasks.remove(packageName);
            PackageTask task = pendingInstalls.remove(packageName);
            // A package installed outside this class still produces a status event, from a
            // synthesized task with notifyEnabled false so tasksByPackage is left alone.
            if (task == null) {
                task = PackageTask.createTask(packageName, TextUtils.isEmpty(bean.name) ? packageName : bean.name, "", bean.versionName, bean.versionCode);
                task.notifyEnabled = false;
            }
            // type is forced to 1 because a task moved here by onPackageRemoved's updateOnly
            // branch is still an uninstall task.
            task.type = 1;
            task.silent = replacing;
            notifyStatusListeners(task, 1);
            task = deferredTasks.remove(packageName);
            if (task != null) {
                notifyStatusListeners(task, 1);
            }
            List<String> packageNames = new ArrayList<>();
            packageNames.add(packageName);
            // Fetches update data for just this package.
            checkUpdatesForPackages(packageNames);
        }
    }

    @Override
    public void onPackageChanged(String packageName) {
    }

    @Override
    public void onPackageRemoved(final String packageName, boolean replacing) {
        PackageTask task;
        // Removed first so a non-replacing removal drops the entry; the update link below is
        // cleared in both cases.
        PPLocalAppBean bean = localApps.remove(packageName);
        if (bean != null) {
            // A package that is being replaced keeps its entry
            if (replacing) {
                localApps.put(packageName, bean);
            }
            if (bean.needUpdate()) {
                updateApps.remove(bean.getUpdateBean());
                notifyUpdateRemoved(bean.getUpdateBean(), false);
                bean.setUpdateBean(null);
            }
            task = updateTasks.remove(packageName);
            // Without an uninstall task from startUninstall, a synthesized task with notifyEnabled
            // false reports the removal.
            if (task == null) {
                task = PackageTask.createUninstallTask(packageName, TextUtils.isEmpty(bean.name) ? packageName : bean.name, bean.versionName, bean.versionCode);
                task.notifyEnabled = false;
            } else if (task.updateOnly) {
                task.notifyEnabled = false;
                pendingInstalls.put(packageName, task);
                PackageTask newTask = PackageTask.createUninstallTask(task.packageName, task.label, bean.versionName, bean.versionCode);
                newTask.updateOnly = false;
                updateTasks.put(packageName, newTask);
            }
            task.silent = replacing;
            notifyStatusListeners(task, 1);
            // Posted after the status event. addTask ignores null, so a package with no waiting
            // parent task starts nothing.
            AppRuntime.post(new Runnable() {
                @Override
                public void run() {
                    addTask(waitingTasks.remove(packageName));
                }
            });
        }
    }

    /**
     * Per-request callback; state is 1 for success or a cached result, otherwise an HTTP error
     * code.
     */
    public interface UpdateListener {
        void onUpdates(List<PPUpdateAppBean> updates, int state);
    }

    public interface LocalAppsListener {
        void onLocalAppsLoaded(List<PPLocalAppBean> apps);
    }

    /**
     * Receives full fetch results, per-package changes and removals. keep comes from
     * removeUpdateApp and is false for internal removals.
     */
    public interface UpdateAppListener {
        void onUpdateRemoved(PPUpdateAppBean bean, boolean keep);

        void onUpdatesChanged(List<PPUpdateAppBean> updates);

        void onUpdateResult(List<PPUpdateAppBean> updates, int state);
    }

    public interface TaskListener {
        void onTaskChanged(PackageTask task);
    }

    /**
     * onTaskStateChanged fires for state 1 and onTaskFailed with the code for any other state.
     */
    public interface TaskStatusListener {
        void onTaskStateChanged(PackageTask task);

        void onTaskFailed(PackageTask task, int state);
    }
}
