/*
 * Bound service whose onBind returns a DownloadService binder that forwards each call to a
 * singleton. Task commands go to DownloadScheduler, task-list loading goes to DTaskManager, and
 * listener registration goes to TaskNotifier. No call returns data to the client. The task list
 * loaded by requestTaskList is handed only to TaskNotifier, which also holds the registered
 * RPPIDownloadCallBack listeners, so a client that wants that list registers a listener first.
 */
package com.pp.sdk.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.pp.sdk.downloader.aidl.DownloadService;
import com.pp.sdk.downloader.aidl.RPPIDownloadCallBack;
import com.pp.sdk.downloader.core.DTaskManager;
import com.pp.sdk.downloader.core.DownloadScheduler;
import com.pp.sdk.downloader.core.TaskNotifier;
import com.pp.sdk.downloader.info.RPPDTaskInfo;

import java.util.List;

/**
 * 下载服务: 运行在应用进程中, 把RPPDServiceManager的调用交给DownloadScheduler
 */
public class RPPDBindService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // The scheduler is fetched once per onBind and captured by the binder, so every forwarded
        // call on that binder acts on the same instance.
        final DownloadScheduler scheduler = DownloadScheduler.getInstance();
        return new DownloadService.Stub() {
            public void requestTaskList() {
                // The list arrives through a callback, so this method returns nothing itself.
                // onTasksLoaded passes the tasks on to TaskNotifier.
                DTaskManager.getInstance().loadTasks(new DTaskManager.TaskListCallback() {
                    public void onTasksLoaded(List<RPPDTaskInfo> tasks) {
                        TaskNotifier.getInstance().notifyTaskList(tasks);
                    }
                });
            }
            public void pauseAllDownloading() { scheduler.pauseAllDownloading(); }
            public void addTask(RPPDTaskInfo task) { scheduler.startTask(task); }
            public void addTasks(List<RPPDTaskInfo> tasks) { scheduler.startTasks(tasks); }
            public void importTasks(List<RPPDTaskInfo> tasks, List<String> paths) { scheduler.importTasks(tasks, paths); }
            public void restartNewTask(RPPDTaskInfo task) { scheduler.restartNewTask(task); }
            public void pauseTasks(List<RPPDTaskInfo> tasks) { scheduler.pauseTasks(tasks); }
            // The names differ between the interface and the scheduler: startTask with an id maps
            // to resumeTask, while addTask with a task object maps to startTask.
            public void startTask(long taskId) { scheduler.resumeTask(taskId); }
            public void restartTask(long taskId) { scheduler.restartTask(taskId); }
            public void pauseTask(long taskId) { scheduler.pauseTask(taskId); }
            public void deleteTask(long taskId, int event, boolean deleteFile) { scheduler.deleteTask(taskId, event, deleteFile); }
            public void deleteTasks(List<RPPDTaskInfo> tasks, int event, boolean deleteFile) { scheduler.deleteTasks(tasks, event, deleteFile); }
            public void setMaxTaskCount(int maxCount) { scheduler.setMaxTaskCount(maxCount); }
            public void setWifiOnly(boolean wifiOnly, boolean reapply, boolean savePref) { scheduler.setWifiOnly(wifiOnly, reapply, savePref); }
            public void setTaskSourceType(long taskId, int sourceType) { scheduler.setTaskSourceType(taskId, sourceType); }
            public void setTaskNoSchedule(long taskId, boolean noNeedSchedule) { scheduler.setTaskNoSchedule(taskId, noNeedSchedule); }
            // Listeners are kept by the TaskNotifier singleton, which is the same object that
            // requestTaskList reports to.
            public void registerListener(RPPIDownloadCallBack callBack) { TaskNotifier.getInstance().register(callBack); }
            public void unregisterListener(RPPIDownloadCallBack callBack) { TaskNotifier.getInstance().unregister(callBack); }
        };
    }
}
