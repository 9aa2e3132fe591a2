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
        final DownloadScheduler scheduler = DownloadScheduler.getInstance();
        return new DownloadService.Stub() {
            public void start() {
                DTaskManager.getInstance().loadTasks(new DTaskManager.TaskListCallback() {
                    public void onTasksLoaded(List<RPPDTaskInfo> tasks) {
                        TaskNotifier.getInstance().notifyTaskList(tasks);
                    }
                });
            }
            public void stop() { scheduler.pauseAllDownloading(); }
            public void addTask(RPPDTaskInfo task) { scheduler.startTask(task); }
            public void addTasks(List<RPPDTaskInfo> tasks) { scheduler.startTasks(tasks); }
            public void addTasksWithNames(List<RPPDTaskInfo> tasks, List<String> names) { scheduler.updateTaskList(tasks, names); }
            public void removeTask(RPPDTaskInfo task) { scheduler.updateTask(task); }
            public void removeTasks(List<RPPDTaskInfo> tasks) { scheduler.pauseTasks(tasks); }
            public void startTask(long taskId) { scheduler.resumeTask(taskId); }
            public void pauseTask(long taskId) { scheduler.restartTask(taskId); }
            public void deleteTask(long taskId) { scheduler.pauseTask(taskId); }
            public void updateTaskState(long taskId, int stateCode, boolean deleteFile) { scheduler.deleteTask(taskId, stateCode, deleteFile); }
            public void updateTasks(List<RPPDTaskInfo> tasks, int stateCode, boolean deleteFile) { scheduler.deleteTasks(tasks, stateCode, deleteFile); }
            public void setMaxTaskCount(int maxCount) { scheduler.setMaxTaskCount(maxCount); }
            public void setNetworkConfig(boolean wifiOnly, boolean reapply, boolean savePref) { scheduler.setWifiOnly(wifiOnly, reapply, savePref); }
            public void setTaskPriority(long taskId, int sourceType) { scheduler.applyTaskAction(taskId, sourceType); }
            public void setTaskEnabled(long taskId, boolean enabled) { scheduler.refreshTask(taskId, enabled); }
            public void registerListener(RPPIDownloadCallBack callBack) { TaskNotifier.getInstance().register(callBack); }
            public void unregisterListener(RPPIDownloadCallBack callBack) { TaskNotifier.getInstance().unregister(callBack); }
        };
    }
}
