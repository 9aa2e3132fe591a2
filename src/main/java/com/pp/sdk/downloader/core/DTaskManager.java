/*
 * Keeps the download tasks and their segment lists in two in-memory maps keyed by task unique id,
 * and writes every change both to those maps and to two database tables. Loading runs as the first
 * Runnable handed to the executor in the constructor; until it finishes, both maps are null, and
 * getTask and getGroup read the tables directly. Most updates change the task object, notify
 * listeners through TaskNotifier, and then write to the database either on the calling thread or
 * as a Runnable on the executor. A write that reports failure ends in notifyDbError, which posts
 * the registered ErrorCallback through AppRuntime.post. The dErrState counter is read from shared
 * preferences at startup and written back as download errors and completions occur.
 */
package com.pp.sdk.downloader.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.pp.sdk.downloader.db.DownloadSegmentDao;
import com.pp.sdk.downloader.db.DownloaderColumns;
import com.pp.sdk.downloader.db.MediaScannerHelper;
import com.pp.sdk.downloader.db.RPPSharedPref;
import com.pp.sdk.downloader.db.TaskDao;
import com.pp.sdk.downloader.info.RPPDTaskInfo;
import com.pp.sdk.downloader.listeners.RPPOnDTaskEventDispatchListener;
import com.pp.sdk.downloader.manager.RPPDTaskTools;
import com.pp.sdk.downloader.tag.RPPConfigTag;
import com.pp.sdk.downloader.tag.RPPDErrTag;
import com.pp.sdk.downloader.tag.RPPDPathTag;
import com.pp.sdk.downloader.tag.RPPDResTypeTag;
import com.pp.sdk.downloader.tag.RPPDStateTag;
import com.pp.sdk.foundation.collection.LongKeyedMap;
import com.pp.sdk.foundation.d.SerialExecutor;
import com.pp.sdk.foundation.e.FileUtils;
import com.pp.sdk.foundation.pm.ApkUtils;
import com.pp.sdk.main.AppRuntime;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Single shared manager; it implements the tag interfaces so their state, event and result
 * constants can be used without qualification.
 */
public class DTaskManager implements DownloaderColumns, RPPOnDTaskEventDispatchListener.RPPDEventTag, RPPDResTypeTag,
        RPPDStateTag {

    /**
     * Volatile so the double-checked locking in getInstance never hands out a reference before the
     * constructor has finished.
     */
    private static volatile DTaskManager instance;

    /**
     * Table of task rows; its methods return 0 on success, and the code treats -2 as a database
     * failure.
     */
    private TaskDao taskTable;
    /**
     * Table of segment rows; each row belongs to one task through its unique id.
     */
    private DownloadSegmentDao groupTable;

    /**
     * Sends task added, changed, deleted and restore events to listeners.
     */
    private TaskNotifier eventDispatcher;

    /**
     * Run by notifyDbError with no null check, so it must be set before any database write can
     * fail.
     */
    private ErrorCallback errorCallback;

    protected void setErrorCallback(ErrorCallback errorCallback) {
        this.errorCallback = errorCallback;
    }

    /**
     * Double-checked locking: the unsynchronized check avoids taking the lock once the instance
     * exists, and the second check stops two threads from both creating one.
     */
    public static DTaskManager getInstance() {
        if (instance == null) {
            synchronized (DTaskManager.class) {
                if (instance == null)
                    instance = new DTaskManager();
            }
        }
        return instance;
    }

    /**
     * Builds the DAOs and the executor first, because init queues a Runnable that uses them.
     */
    private DTaskManager() {
        RPPSharedPref prefHelper = RPPSharedPref.getInstance(AppRuntime.getAppContext());
        this.taskTable = TaskDao.getInstance(AppRuntime.getAppContext());
        this.groupTable = DownloadSegmentDao.getInstance(AppRuntime.getAppContext());
        eventDispatcher = TaskNotifier.getInstance();

        serialExecutor = new SerialExecutor();

        dErrState = prefHelper.getDErrState();
        init();
    }

    /**
     * Zero or above in normal use. The first system-caused error stores the current value in
     * preferences and sets it to -1. The next finished download stores -1 and resets it to 0.
     * Example: 0, then an error stores 0 and sets -1, then a finish stores -1 and sets 0.
     */
    private int dErrState;

    /**
     * Every Runnable passed to execute goes here, including the load started in the constructor.
     */
    private SerialExecutor serialExecutor;
    /**
     * Null until loadTaskMap assigns it; maps each task's unique id to the task object.
     */
    private LongKeyedMap<RPPDTaskInfo> taskMap;
    /**
     * Null until loadGroupMap assigns it; maps a task's unique id to its segment rows.
     */
    private LongKeyedMap<List<SegmentInfo>> groupMap;

    /**
     * Posts the callback through AppRuntime.post instead of calling it directly, because callers
     * may be on the executor thread.
     */
    private void notifyDbError() {
        AppRuntime.post(new Runnable() {
            @Override
            public void run() {
                errorCallback.onError();
            }
        });
    }

    /**
     * Both maps must be set; loadTaskMap assigns taskMap before loadGroupMap runs, so true means
     * loading has fully finished.
     */
    public boolean isLoaded() {
        return taskMap != null && groupMap != null;
    }

    public void execute(Runnable r) {
        serialExecutor.execute(r);
    }

    /**
     * Changes only the in-memory maps and leaves the database rows alone; segment entries are
     * dropped only for tasks that are not silent.
     */
    public void removeTask(RPPDTaskInfo task) {
        taskMap.remove(task.getUniqueId());
        if (!task.isSilentTask()) {
            // group任务移除entry.
            groupMap.remove(task.getUniqueId());
        }
    }

    /**
     * Returns a new list on every call, empty if tasks are not loaded yet, so callers can change
     * it without touching taskMap.
     */
    public List<RPPDTaskInfo> getAllTasks() {
        List<RPPDTaskInfo> temps = new ArrayList<RPPDTaskInfo>();
        if (taskMap != null) {
            for (int i = 0; i < taskMap.size(); i++) {
                RPPDTaskInfo t = taskMap.valueAt(i);
                if (t != null)
                    temps.add(t);
            }
        }
        return temps;
    }

    private void backupTmpFiles(boolean tmpDirExists, RPPDTaskInfo task) {
        if (tmpDirExists) {
            String localName = new File(task.getLocalPath()).getName();
            // 备份tmp文件
            FileUtils.moveFile(RPPDPathTag.getTmpDirPath() + File.separator + localName + ".tp", task.getTmpDPath());

            // 备份截屏文件.
            FileUtils.moveFile(RPPDPathTag.getSnapDirPath() + File.separator + localName + ".tp",
                    task.getTmpDPath());
        }
    }

    /**
     * Tasks load before segments, and both load off the calling thread.
     */
    private void init() {
        execute(new Runnable() {
            @Override
            public void run() {
                loadTaskMap();
                loadGroupMap();
            }
        });
    }

    /**
     * Receives the loaded task list through AppRuntime.post.
     */
    public interface TaskListCallback {
        public void onTasksLoaded(List<RPPDTaskInfo> tasks);
    }

    /**
     * Goes through the executor first so the request queues behind the load Runnable, then posts
     * the snapshot. A null callback makes this do nothing.
     */
    public void loadTasks(final TaskListCallback callback) {
        execute(new Runnable() {
            @Override
            public void run() {
                AppRuntime.post(new Runnable() {
                    @Override
                    public void run() {
                        if (null != callback) {
                            List<RPPDTaskInfo> allTasks = getAllTasks();
                            callback.onTasksLoaded(allTasks);
                        }
                    }
                });
            }
        });
    }

    /**
     * Rebuilds the task map from the table and checks each task's files against what is on disk.
     */
    private void loadTaskMap() {
        // recover tmp dir.
        boolean isTmpDirExist = false;
        // Either of the two old directories triggers recovery; both are then deleted once every
        // task has had its files moved.
        if (FileUtils.exists(RPPDPathTag.getTmpDirPath())|| FileUtils.exists(RPPDPathTag.getSnapDirPath()))
            isTmpDirExist = true;
        List<RPPDTaskInfo> tasks = taskTable.queryAll();
        LongKeyedMap<RPPDTaskInfo> map = new LongKeyedMap<RPPDTaskInfo>();
        for (int i = 0; i < tasks.size(); i++) {
            RPPDTaskInfo task = tasks.get(i);
            map.put(task.getUniqueId(), task);
            // -1 marks a task that has not started in this process; setTaskError treats only
            // values above 0 as running.
            task.setStartTime(-1);// 重置为初始值.
            if (!task.isSilentTask()) {
                // recover files,tmpDirs.
                backupTmpFiles(isTmpDirExist, task);
                // An unfinished task without its temp file and a finished non-APK task without its
                // final file both become errors with D_ERR_FILE_LOST. Finished APK tasks are not
                // checked here.
                if (!task.isCompleted()) {
                    if (task.isDTmpFileLost()) {
                        task.setState(D_STATE_ERROR);
                        task.setErrCode(RPPDErrTag.D_ERR_FILE_LOST);
                    }
                } else {
                    if (!task.isApkFile() && !task.isDFileExist()) {
                        task.setState(D_STATE_ERROR);
                        task.setErrCode(RPPDErrTag.D_ERR_FILE_LOST);
                    }
                }
            }
        }
        if (isTmpDirExist) {
            FileUtils.deleteRecursively(RPPDPathTag.getTmpDirPath());
            FileUtils.deleteRecursively(RPPDPathTag.getSnapDirPath());
        }
        // Assigned only after the loop, so isLoaded stays false while the map is only partly
        // built.
        taskMap = map;
    }

    /**
     * Groups segment rows by their task's unique id and keeps the order the query returned.
     */
    private void loadGroupMap() {
        List<SegmentInfo> infos = groupTable.querySegments();
        LongKeyedMap<List<SegmentInfo>> groups = new LongKeyedMap<List<SegmentInfo>>();
        for (int i = 0; i < infos.size(); i++) {
            SegmentInfo info = infos.get(i);
            List<SegmentInfo> group = groups.get(info.uniqueId);
            if (group == null) {
                group = new ArrayList<SegmentInfo>();
                groups.put(info.uniqueId, group);
            }
            group.add(info);
        }
        groupMap = groups;
    }

    /**
     * Restores tasks from an import. tasks[i] pairs with paths[i], and the file at that path is
     * moved to the task's local path. Returns at once if the tasks are not loaded yet, if either
     * list is null, or if the two sizes differ.
     */
    public void importTasks(final List<RPPDTaskInfo> tasks , final List<String> paths){
        execute(new Runnable() {
            @Override
            public void run() {
                if (tasks == null || taskMap == null) {
                    return;
                }
                if (paths == null || tasks.size() != paths.size()) {
                    return;
                }
                long startTime = System.currentTimeMillis();
                eventDispatcher.notifyEvent(D_EVENT_RESTORE_DB_START, null);
                List<RPPDTaskInfo> infos = new ArrayList<>();
                for (int i = 0 ; i < tasks.size() ; i ++){
                    RPPDTaskInfo task = tasks.get(i);
                    // New ids go into both infos and taskMap right away. The id is stored in
                    // taskMap before the database insert, so the task stays in memory even if the
                    // insert fails.
                    if (taskMap.get(task.getUniqueId()) == null) {
                        infos.add(task);
                        taskMap.put(task.getUniqueId(), task);
                    }else {
                        // 去掉导入重复的视频
                        String url = task.getDUrl();
                        // For a duplicate, the text after the URL's last "/" is compared with the
                        // file name of its path without extension, and that path is dropped when
                        // they match.
                        String urlFileName = url.substring(url.lastIndexOf("/") + 1);
                        // Turns the original index into the current one by subtracting how many
                        // paths were already removed. Example: with 3 tasks, if the path at index
                        // 1 was removed, then for i=2, j = 2 - (3 - 2) = 1.
                        int j = i - (tasks.size() - paths.size()); // paths 已去掉的重复项之后的下标
                        String filePath = paths.get(j);
                        if (urlFileName.equals(FileUtils.getFileNameWithoutExtension(filePath))) {
                            paths.remove(j);
                        }
                    }
                }
                // On a successful batch insert, stores the restored launch code, then moves each
                // file and announces each task. On failure only the error event is sent.
                if (taskTable.insertAll(infos) == 0) {
                    RPPSharedPref.getInstance(AppRuntime.getAppContext()).setLaunchCode(RPPConfigTag.LaunchCode.LAUNCH_CODE_RESTORED_PP_DOWNLOADER);
                    RPPSharedPref.getInstance(AppRuntime.getAppContext()).commit();
                    eventDispatcher.notifyEvent(D_EVENT_RESTORE_DB_END, null);
                    boolean moved = true;
                    for (int i = 0; i < infos.size(); i++) {
                        if (!FileUtils.moveFile(paths.get(i), infos.get(i).getLocalPath())) {
                            moved = false;
                        }
                        eventDispatcher.notifyTaskAdded(infos.get(i), D_CREATE_DTASK_SUCCESS_NORMAL);
                    }
                    // Deletes the old pp/download folder under the SD path only when every move
                    // succeeded.
                    if (moved) // 有文件没移走时保留原目录
                        FileUtils.deleteRecursively(RPPDPathTag.getSDPath() + "/pp/download");
                } else {
                    eventDispatcher.notifyEvent(D_EVENT_RESTORE_DB_ERROR, null);
                }
            }
        });

    }

    /**
     * Works on the calling thread, including the database insert. Returns D_CREATE_DTASK_EXIST
     * when the task is already known, SUCCESS_NORMAL after a new insert, and FAILED otherwise. On
     * an unsupported SDK or a database error, FAILED is returned and the task is also marked with
     * an error state.
     */
    public int addTask(RPPDTaskInfo task){
        int res = D_CREATE_DTASK_FAILED;
        if (task != null) {
            if(task.getMinSDK() > Build.VERSION.SDK_INT) {
                task.setState(D_STATE_ERROR);
                task.setErrCode(RPPDErrTag.D_ERR_UNSUPPORT_SDK);
            } else {
                RPPDTaskInfo oldTask = null;
                // External tasks count as duplicates when another task has the same "d_url" bundle
                // value; all other tasks are matched by unique id.
                if (task.isExternalDTask())
                    oldTask = findTask("d_url", task.getDUrl());
                else
                    oldTask = getTask(task.getUniqueId());
                if (oldTask != null) {
                    // task exists,update info.
                    String broadcastType = task.getBroadcastType();
                    // The broadcast type is read before resetDTaskInfo, so the value the caller
                    // passed is the one written back afterwards.
                    task.resetDTaskInfo(oldTask);
                    if (!TextUtils.isEmpty(broadcastType))
                        updateBroadcastType(task, broadcastType);
                    res = D_CREATE_DTASK_EXIST;
                } else {
                    // External tasks get a local path and a temp path that no other task and no
                    // file on disk uses; the temp path is derived only after the new local path is
                    // set.
                    if (task.isExternalDTask()) {
                        // unique path for file and tmpPath.
                        String file_path = task.getLocalPath();
                        task.setLocalPath(getUniquePath("local_path", file_path));
                        task.setPrefixUrl();
                        task.setTmpDPath();
                        String tmpPath = task.getTmpDPath();
                        task.setTmpDPath(getUniquePath("tmp_path", tmpPath));
                    }
                    // A failed insert leaves the task out of taskMap, so later lookups will not
                    // find it.
                    if (taskTable.insert(task) != 0) {
                        task.setState(D_STATE_ERROR);
                        task.setErrCode(RPPDErrTag.D_ERR_DB_ERR);
                    } else {
                        taskMap.put(task.getUniqueId(), task);
                        res = D_CREATE_DTASK_SUCCESS_NORMAL;
                    }
                }
            }
        }
        return res;
    }

    /**
     * The rows are deleted on the executor. The file deletion, map cleanup and listener event are
     * then posted together, and only when deleteAll did not return -2.
     */
    public void deleteTasks(final List<RPPDTaskInfo> tasks, final int event, final boolean deleteFiles) {
        execute(new Runnable() {
            @Override
            public void run() {
                if (taskTable.deleteAll(tasks) == -2) {
                    notifyDbError();
                } else {
                    AppRuntime.post(new Runnable() {
                        @Override
                        public void run() {
                            for (int i = tasks.size() - 1; i >= 0; i--) {
                                RPPDTaskInfo task = tasks.get(i);
                                // Unfinished downloads always lose their files; finished ones lose
                                // them only when deleteFiles is true.
                                task.deleteFiles(!task.isCompleted() || deleteFiles);
                                removeTask(task);
                            }
                            eventDispatcher.notifyTaskListDeleted(tasks, event);
                        }
                    });
                }
            }
        });
    }

    /**
     * 更新任务类型
     */
    public boolean updateSourceType(RPPDTaskInfo task, int source_type) {
        // Changes the source type, the show flag and the time, then recomputes the local path from
        // the new type. On a successful update, the temp path is recomputed and the final file (if
        // finished) or the temp file (if not) is moved. On failure, only the local path is put
        // back.
        task.setSourceType(source_type);
        boolean silent = task.isSilentTask();
        task.setNoNeedShow(silent);
        task.setTime(System.currentTimeMillis());
        boolean res;
        String preLocalPath = task.getLocalPath(), preTmpPath = task.getTmpDPath();
        task.setLocalPath(RPPDTaskTools.getPPDTaskLocalPath(task));
        if (taskTable.update(task) == 0) {
            res = true;
            task.setTmpDPath();
            // files.
            if (task.isCompleted())
                FileUtils.moveFile(preLocalPath, task.getLocalPath());
            else
                FileUtils.moveFile(preTmpPath, task.getTmpDPath());
        } else {
            // revert path.
            task.setLocalPath(preLocalPath);
            res = false;
            notifyDbError();
        }
        return res;
    }

    /**
     * Runs on the calling thread; the flag is set in memory even when the write fails.
     */
    public boolean updateNoSchedule(RPPDTaskInfo task, boolean val) {
        boolean res;
        task.setNoNeedSchedule(val);
        if (taskTable.update(task) == 0)
            res = true;
        else {
            res = false;
            notifyDbError();
        }
        return res;
    }

    /**
     * UpdateTask for exists.
     */
    public boolean updateTaskFrom(RPPDTaskInfo orig, RPPDTaskInfo dest) {
        // Copies action type, wifi-only, download URL and original URL from dest into orig, then
        // saves orig. The in-memory copy keeps the new values even when the update fails.
        boolean bRes = true;
        // update actionType.
        orig.setActionType(dest.getActionType());
        // update wifiOnly.
        orig.setWifiOnly(dest.isWifiOnly());
        // update durl and originURL.
        orig.setDUrl(dest.getDUrl());
        orig.setOriginalURL(dest.getOriginalURL());
        if (taskTable.update(orig) == 0) {
            bRes = true;
        } else {
            bRes = false;
            notifyDbError();
        }
        return bRes;
    }

    /**
     * Sets both the file size and the downloaded size to the same value, so the task reads as
     * fully downloaded. Listeners hear of it before the asynchronous write runs.
     */
    public void updateTotalSize(final RPPDTaskInfo task, long size) {
        task.setFileSize(size);
        task.setDSize(size);
        eventDispatcher.notifyTaskDSizeChanged(task);
        execute(new Runnable() {
            @Override
            public void run() {
                if (taskTable.updateSizes(task.getUniqueId(), task.getFileSize(), task.getDSize()) == -2) {
                    notifyDbError();
                }
            }
        });
    }

    /**
     * Listeners are notified at once; the database write follows on the executor.
     */
    public void updateFileSizeAndBp(final RPPDTaskInfo task, final long size, final boolean bpSuppport) {
        task.setFileSize(size);
        task.setBpSupport(bpSuppport);
        eventDispatcher.notifyTaskInfoChanged(task);
        execute(new Runnable() {
            @Override
            public void run() {
                if (taskTable.updateFileSizeAndBpSupport(task.getUniqueId(), task.getFileSize(),
                        task.getBpSupport()) == -2) {
                    notifyDbError();
                }
            }
        });
    }

    /**
     * size is the new downloaded total and downloadSize is the bytes in this sample, used for
     * speed. A negative estimate is shown as 0. The database is written only when the total
     * changed, so a call with the current total and 0 bytes only refreshes speed and listeners.
     */
    public void updateProgress(final RPPDTaskInfo task, long size, long downloadSize) {
        long oldSize = task.getDSize();
        task.setDSize(size);
        task.addSpeedSample(downloadSize);
        long val = task.estimateSpeed(downloadSize);
        task.setSpeedValue(val);
        task.setSpeed(Formatter.formatFileSize(AppRuntime.getAppContext(), val >= 0 ? val : 0));
        eventDispatcher.notifyTaskDSizeChanged(task);
        if (oldSize != size) {
            execute(new Runnable() {
                @Override
                public void run() {
                    taskTable.updateDSize(task.getUniqueId(), task.getDSize());
                }
            });
        }
    }

    /**
     * Writes on the calling thread and returns true only when the update returns 0.
     */
    public boolean updateBroadcastType(final RPPDTaskInfo task, final String broadcast) {
        task.setBroadcastType(broadcast);
        boolean result = false;
        if (taskTable.updateBroadcastType(task.getUniqueId(), task.getBroadcastType()) == 0) {
            result = true;
        } else {
            notifyDbError();
        }
        return result;
    }

    /**
     * Does nothing if the type is unchanged. localPath is only written to the table and is not set
     * on the task object.
     */
    public void updateResType(final RPPDTaskInfo task, final int resType, final String showName, final String localPath) {
        if (task.getResType() != resType) {
            task.setResType(resType);
            task.setShowName(showName);
            eventDispatcher.notifyTaskInfoChanged(task);
            execute(new Runnable() {
                @Override
                public void run() {
                    if (taskTable.updateNameAndType(task.getUniqueId(), resType, showName,
                            localPath) == -2) {
                        notifyDbError();
                    }
                }
            });
        }
    }

    /**
     * Returns true for non-APK tasks, patch updates, or when no file exists at either the temp
     * path or the local path. Otherwise it reads the archive's package info. A self-update whose
     * package, version name or version code differ gets signCheckMD5(false) but still passes. An
     * unreadable archive passes only when handledDoSegHijack is true or no check MD5 is set.
     */
    private boolean verifyApkFile(RPPDTaskInfo task) {
        Context context = AppRuntime.getAppContext();
        String tmpLocalPath = null;
        boolean verify = true;
        if (task.isApkFile() && !task.isPatchUpdate()) {
            tmpLocalPath = task.getTmpDPath();
            // The temp file is preferred because a finished download may not have been moved to
            // its local path yet.
            if (FileUtils.exists(tmpLocalPath)) {
            } else {
                // use localPath.
                tmpLocalPath = task.getLocalPath();
                if (FileUtils.exists(tmpLocalPath)) {
                } else
                    tmpLocalPath = null;
            }
            if (tmpLocalPath != null) {
                if (task.isExternalDTask()) {
                    String appName = ApkUtils.getAppLabel(context, tmpLocalPath);
                    if (!TextUtils.isEmpty(appName)) {
                        task.setShowName(appName);
                    }
                }
                PackageInfo packageInfo = ApkUtils.getArchiveInfo(context, tmpLocalPath);
                if (packageInfo != null) {
                    if (task.isSelfUpdateDTask()) {
                        if (!task.getPackageName().equals(packageInfo.packageName)
                                || !task.getVersionName().equals(packageInfo.versionName)
                                || task.getVersionCode() != packageInfo.versionCode) {
                            task.signCheckMD5(false);
                        }
                    } else {
                        task.setPackageName(packageInfo.packageName);
                        task.setVersionName(packageInfo.versionName);
                        task.setVersionCode(packageInfo.versionCode);
                    }

                } else {
                    verify = false;
                    if (task.handledDoSegHijack()) {
                        verify = true;
                    } else {
                        // 校验失败,check MD5
                        task.signCheckMD5(false);
                        verify = TextUtils.isEmpty(task.getCheckMD5());
                    }
                }

            }
        }

        return verify;
    }

    /**
     * Expects verifyApkFile to have passed. If the temp file exists and cannot be moved, the
     * task's local path is pointed at the temp file so the scan and listeners see the real file.
     */
    private void onTaskFinished(RPPDTaskInfo task) {
        /* verify apk file before this. */
        // move to dPath.
        if ((FileUtils.exists(task.getTmpDPath())
                && !FileUtils.moveFile(task.getTmpDPath(), task.getLocalPath()))) {
            task.setLocalPath(task.getTmpDPath());
        }
        // Segment rows are dropped only when the task row saved successfully, so a failed save
        // keeps them.
        if (taskTable.update(task) == 0)
            removeGroupTask(task);
        MediaScannerHelper.scanFile(AppRuntime.getAppContext(), task.getLocalPath());
        eventDispatcher.notifyTaskStateChanged(task);

        // A negative state means a system-caused error was recorded since the last finish; that
        // value is stored and then reset to 0.
        if (dErrState < 0) {
            RPPSharedPref t = RPPSharedPref.getInstance(AppRuntime.getAppContext());
            t.setDErrState(dErrState);
            t.commit();
            dErrState = 0; // 重置状态.
        }
        RPPDTaskTools.logDTaskOverd(task, 0);// 此为下载完成.
    }

    /**
     * Marks the task failed, clears retry count and speed, logs the end, and saves state and error
     * code on the executor. isRun is read before startTime is set to 0, so the log gets 1 for a
     * task that was running and -1 otherwise.
     */
    public void setTaskError(final RPPDTaskInfo task, final int errCode) {
        boolean isRun = task.getStartTime() > 0;
        task.setState(D_STATE_ERROR);
        task.setErrCode(errCode);
        task.setCurRetryCnt(0);// retry次数清0.
        eventDispatcher.notifyTaskStateChanged(task);
        /* Error Process. */
        task.calDCostTime();
        task.setStartTime(0);
        task.setSpeedValue(0);
        task.setSpeed(""); // for prev speed...

        // 统计自定义的错误.--sys cause.
        if (RPPDTaskTools.isSysCauseErrDTask(task) && dErrState >= 0) {
            RPPSharedPref t = RPPSharedPref.getInstance(AppRuntime.getAppContext());
            t.setDErrState(dErrState);
            t.commit();
            dErrState = -1;
        }

        // silenttask不再统计.
        if (dErrState >= 0 || !task.isSilentTask()) {
            RPPDTaskTools.logDTaskOverd(task, isRun ? 1 : -1);
        }
        execute(new Runnable() {
            @Override
            public void run() {
                if (taskTable.updateState(task.getUniqueId(), task.getState(),
                        task.getErrCode()) == -2) {
                    notifyDbError();
                }
            }
        });

    }

    /**
     * The database is written first, and the task's paths change only when that write succeeds.
     */
    public boolean updateLocalPath(RPPDTaskInfo task, String newPath) {
        boolean res;
        if (taskTable.updateLocalPath(task.getUniqueId(), newPath) == 0) {
            task.setLocalPath(newPath);
            task.setTmpDPath();
            res = true;
        } else {
            res = false;
            notifyDbError();
        }
        return res;
    }

    /**
     * Does nothing when the state is unchanged. Otherwise it clears the error code and retry
     * count, then handles completion, stopping and recovery from an error.
     */
    public void setTaskState(RPPDTaskInfo task, int state) {
        int preState = task.getState();
        if (preState != state) {
            task.setState(state);
            task.setErrCode(RPPDErrTag.D_ERR_NONE);
            task.setCurRetryCnt(0);
            // A completed task is verified first. A failure turns the completion into
            // D_ERR_HTTP_REPLACE through setTaskError, so onTaskFinished never runs for it.
            if (task.isCompleted()) {
                /* task complete call. */
                task.calDCostTime();
                if (verifyApkFile(task))
                    onTaskFinished(task);
                else {
                    setTaskError(task, RPPDErrTag.D_ERR_HTTP_REPLACE);
                }

            } else {
                // Passing the current size with 0 bytes resets the speed sample without a size
                // write, since the size does not change.
                if (task.isStopped()) {
                    updateProgress(task, task.getDSize(), 0);
                    task.calDCostTime();
                    task.setStartTime(0);
                    task.setSpeedValue(0);
                    task.setSpeed("");
                }
                // Only a move out of the error state is saved here, and the row is always written
                // as STOP with no error, whatever the new state.
                eventDispatcher.notifyTaskStateChanged(task);

                // only once.
                if (preState == D_STATE_ERROR) {
                    /* task retry schedule call. */
                    execute(new Runnable() {
                        @Override
                        public void run() {
                            // if state failed,retry cnt reset.
                            if (taskTable.updateState(task.getUniqueId(), D_STATE_STOP, RPPDErrTag.D_ERR_NONE) == -2) {
                                notifyDbError();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Runs on the calling thread. When the delete returns -2, the task stays in memory and no
     * event is sent.
     */
    public void deleteTask(RPPDTaskInfo task, int event) {

        if (taskTable.deleteByUniqueId(task.getUniqueId()) != -2) {
            removeGroupTask(task);
            taskMap.remove(task.getUniqueId());
            task.setState(D_STATE_DELETED);
            eventDispatcher.notifyTaskDeleted(task, event);
        }

    }

    /**
     * Saves the segment list on the executor; a single segment uses insertSegment. On success the
     * map entry is replaced by this exact list object.
     */
    public void updateGroup(final long taskId, final List<SegmentInfo> infos) {
        execute(new Runnable() {
            @Override
            public void run() {
                boolean res = false;
                if (infos.size() == 1) {
                    res = groupTable.insertSegment(infos.get(0)) == 0;
                } else
                    res = groupTable.insertSegments(infos) == 0;
                // true,replace.
                if (res)
                    groupMap.put(taskId, infos);
                else
                    notifyDbError();
            }
        });
    }

    /**
     * Returns true with no work for single tasks or tasks with no segment entry. The map entry is
     * removed only after its rows are deleted.
     */
    public boolean removeGroupTask(RPPDTaskInfo task) {
        boolean res = true;
        if (!task.isSingleTask() && groupMap.indexOfKey(task.getUniqueId()) >= 0) {
            if (groupTable == null || groupTable.deleteByTaskId(task.getUniqueId()) == -2) {
                res = false;
                notifyDbError();
            } else {
                groupMap.remove(task.getUniqueId());
            }
        }
        return res;
    }

    /**
     * Merges info into item. Item takes size rSize and info's next id, and info's row is deleted.
     * Example: item 1 points to segment 2 and segment 2 points to 3, so afterwards item 1 points
     * to 3. The task must already have a segment list in groupMap.
     */
    public boolean removeGroupEntry(long uniqueId, SegmentInfo item, long rSize, SegmentInfo info) {
        boolean res;
        if (groupTable == null
                || groupTable.updateSegmentAndDelete(item.segId, rSize, info.nextSegId,
                        info.segId) == -2) {
            res = false;
            notifyDbError();
        } else {
            res = true;
            item.segSize = rSize;
            item.nextSegId = info.nextSegId;
            groupMap.get(uniqueId).remove(info);
        }
        return res;
    }

    /**
     * Splits item. It shrinks to rSize and points to the new info, which is added at the end of
     * the task's list rather than at its place in the chain.
     */
    public boolean addGroupEntry(long uniqueId, SegmentInfo item, long rSize, SegmentInfo info) {
        boolean res;
        if (groupTable == null
                || groupTable.replaceSegment(item.segId, rSize, info) == -2) {
            res = false;
            notifyDbError();
        } else {
            res = true;
            // change shared info.
            item.segSize = rSize;
            item.nextSegId = info.segId;
            groupMap.get(uniqueId).add(info);
        }
        return res;
    }

    /**
     * Writes these segments' downloaded sizes on the executor; groupMap is not changed.
     */
    public void deleteGroupEntries(final List<SegmentInfo> infos) {
        execute(new Runnable() {
            @Override
            public void run() {
                if (groupTable.updateDownloadedSizes(infos) == -2) {
                    notifyDbError();
                }
            }
        });
    }

    /**
     * Before loading finishes, this reads the table on the calling thread.
     */
    public RPPDTaskInfo getTask(long uniqueId) {
        return taskMap != null ? taskMap.get(uniqueId) : taskTable.queryByUniqueId(uniqueId);
    }

    /**
     * Before loading finishes, this reads the segment table on the calling thread.
     */
    public List<SegmentInfo> getGroup(long uniqueId) {
        return groupMap != null ? groupMap.get(uniqueId) : groupTable.querySegmentsByTaskId(uniqueId);
    }

    /**
     * Linear search over task bundle values; taskMap must be loaded once key and value are
     * non-null. task is reset to null at the end of each non-matching pass, so null means no
     * match. Empty strings never match, while Integer and Long values compare against Bundle's 0
     * default for a missing key.
     */
    public RPPDTaskInfo findTask(String key, Object value) {
        RPPDTaskInfo task = null;
        if (!TextUtils.isEmpty(key) && value != null) {
            for (int i = 0; i < taskMap.size(); i++) {
                task = taskMap.valueAt(i);
                if (task != null) {
                    Bundle data = task.getBundle();
                    if (value instanceof String) {
                        String s = data.getString(key);
                        if (!TextUtils.isEmpty(s)) {
                            if (s.equals(value))
                                break;
                        }
                    } else if (value instanceof Integer) {
                        int v = data.getInt(key);
                        if (v == (Integer) value)
                            break;
                    } else if (value instanceof Long) {
                        long v = data.getLong(key);
                        if (v == (Long) value)
                            break;
                    }
                }
                task = null;
            }
        }
        return task;
    }

    /**
     * A path is free only when no task holds it under this key and no file exists there.
     */
    private boolean isPathFree(String key, String path) {
        return findTask(key, path) == null && !new File(path).exists();
    }

    /**
     * Adds "(k)" before the extension, starting at k=1 and counting up until a path is free, so
     * a.apk becomes a(1).apk, then a(2).apk.
     */
    public String getUniquePath(String key, String path) {
        String resultPath = path;
        if (!isPathFree(key, path)) {
            String parent = FileUtils.getParentPath(path);
            String fileName = FileUtils.getFileName(path);
            String suffix = "";
            // The suffix keeps its dot, and a name without a dot is used whole as the base:
            // "a.b.apk" gives "a.b(1).apk", "file" gives "file(1)", and ".nomedia" gives
            // "(1).nomedia".
            int idx = fileName.lastIndexOf(".");
            int length = fileName.length();
            if (idx != -1) {
                suffix = fileName.substring(idx, length);
            } else {
                idx = length;
            }
            String fName = fileName.substring(0, idx);
            int k = 1;
            while (true) {
                fileName = fName + "(" + k + ")" + suffix;
                resultPath = new File(parent, fileName).getAbsolutePath();
                if (isPathFree(key, resultPath))
                    break;
                k++;
            }
        }
        return resultPath;
    }

    /**
     * Receives database failures through notifyDbError.
     */
    public interface ErrorCallback {
        void onError();
    }
}
