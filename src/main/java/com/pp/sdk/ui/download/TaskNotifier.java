/*
 * Keeps a single status notification, with id -4, that sums up download tasks and opens
 * TheActivity at the download target. start() creates a notifier and registers it with
 * RPPDTaskInfoManager for task changes and task events, and with LocalAppManager for package task
 * status. State changes, deletions and package task changes call refreshNotification, which checks
 * the cases in order: tasks downloading, then unfinished tasks, then completed tasks not yet
 * installed. When none of these remain, the notification is cancelled. Byte-count updates redraw
 * progress only while the last refresh counted exactly one download.
 */
package com.pp.sdk.ui.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.pp.sdk.UiTarget;
import com.pp.sdk.bean.PPLocalAppBean;
import com.pp.sdk.downloader.info.RPPDTaskInfo;
import com.pp.sdk.downloader.listeners.RPPOnDTaskChangedListener;
import com.pp.sdk.downloader.listeners.RPPOnDTaskListener;
import com.pp.sdk.downloader.manager.RPPDTaskInfoManager;
import com.pp.sdk.downloader.tag.RPPDResTypeTag;
import com.pp.sdk.downloader.tag.RPPDStateTag;
import com.pp.sdk.foundation.network.PPNetWorkReceiver;
import com.pp.sdk.foundation.pm.LocalAppManager;
import com.pp.sdk.foundation.pm.PackageTask;
import com.pp.sdk.main.TheActivity;

import java.util.List;

public class TaskNotifier implements RPPOnDTaskChangedListener, RPPOnDTaskListener,
        LocalAppManager.TaskStatusListener {

    private NotificationManager notificationManager;
    private Context context;
    private int iconResId;
    /**
     * The number of downloading tasks at the last refresh; showProgressNotification reads it, so
     * it starts at 0 and no progress is shown before the first refresh.
     */
    private int taskCount;

    public static void start(Context context, int iconResId) {
        TaskNotifier notifier = new TaskNotifier(context, iconResId);
        // The new notifier is referenced only through these three registrations.
        RPPDTaskInfoManager.getInstance().registerWholeDTaskChangedListener(notifier);
        RPPDTaskInfoManager.getInstance().registerDTaskListener(RPPDResTypeTag.D_SOURCE_TYPE_ALL, notifier);
        LocalAppManager.getInstance().addStatusListener(notifier);
    }

    public TaskNotifier(Context context, int iconResId) {
        super();
        this.context = context;
        this.iconResId = iconResId;
        notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Intent createIntent() {
        Intent openIntent = new Intent(context, TheActivity.class);
        // Passes UiTarget.DOWNLOAD under the "target" extra of the activity intent.
        openIntent.putExtra("target", UiTarget.DOWNLOAD);
        return openIntent;
    }

    private void refreshNotification() {
        // For example, three downloading tasks give a summary with the count 3; no downloading
        // task and one unfinished task show that task as stopped.
        List<RPPDTaskInfo> tasks = RPPDTaskInfoManager.getInstance().getDownloadingDTasks(RPPDResTypeTag.D_SOURCE_TYPE_ALL);
        taskCount = tasks.size();
        if (taskCount == 0) {
            showUncompletedNotification();
        } else if (taskCount == 1) {
            showProgressNotification(tasks.get(0));
        } else {
            String title = String.format("%1$d个任务 正在下载", tasks.size());
            String contentText = "点击查看";
            showSummaryNotification(title, contentText);
        }
    }

    private void showUncompletedNotification() {
        List<RPPDTaskInfo> unCompletedDTasks = RPPDTaskInfoManager.getInstance()
                .getUnCompletedDTasks(RPPDResTypeTag.D_SOURCE_TYPE_ALL);
        int unCompletedSize = unCompletedDTasks.size();
        if (unCompletedSize == 0) {// 没有未完成的
            showCompletedNotification();
        } else if (unCompletedSize == 1) {
            // A single unfinished task is always shown with the stop state, whatever its actual
            // state is.
            showTaskNotification(unCompletedDTasks.get(0), RPPDStateTag.D_STATE_STOP);
        } else {
            String title = String.format("%1$d个任务 已暂停下载", unCompletedDTasks.size());
            String contentText = "点击查看";
            showSummaryNotification(title, contentText);
        }
    }

    private void showCompletedNotification() {
        List<RPPDTaskInfo> completedDTasks = RPPDTaskInfoManager.getInstance()
                .getCompletedDTasks(RPPDResTypeTag.D_SOURCE_TYPE_ALL);
        // The loop runs backwards so that remove(i) does not shift indices that have not been
        // checked yet.
        for (int i = completedDTasks.size() - 1; i >= 0; i--) {
            RPPDTaskInfo task = completedDTasks.get(i);
            PPLocalAppBean localApp = LocalAppManager.getInstance().getLocalApp(
                    task.getPackageName());
            // Tasks whose app is installed and needs no update are dropped; tasks whose app is
            // missing or needs an update stay as pending installs.
            if (localApp != null && !localApp.needUpdate()) {// 已经安装，移除之
                completedDTasks.remove(i);
            }
        }
        int completedSize = completedDTasks.size();
        if (completedSize == 0) {// 没有未安装的
            // With nothing left to report, the shared notification is cancelled.
            notificationManager.cancel(-4);
        } else if (completedSize == 1) {
            showTaskNotification(completedDTasks.get(0), RPPDStateTag.D_STATE_COMPLETED);
        } else {
            String title = String.format("%1$d个任务 未安装", completedDTasks.size());
            String contentText = "点击查看";
            showSummaryNotification(title, contentText);
        }
    }

    @SuppressWarnings("deprecation")
    private void showSummaryNotification(String title, String contentText) {
        Notification.Builder builder = new Notification.Builder(context);
        builder.setContentTitle(title);
        builder.setTicker(title);
        builder.setContentText(contentText);
        Intent openIntent = createIntent();
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification reuse one
        // PendingIntent, with its extras updated.
        builder.setContentIntent(PendingIntent.getActivity(context, 0, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT));
        builder.setSmallIcon(iconResId);
        builder.setAutoCancel(true);
        // Every notification uses id -4, so each one replaces the one before.
        notificationManager.notify(-4, builder.getNotification());
    }

    @SuppressWarnings("deprecation")
    private void showTaskNotification(RPPDTaskInfo task, int state) {
        Notification.Builder builder = new Notification.Builder(context);
        String tickerText;
        if (state == RPPDStateTag.D_STATE_STOP) {
            tickerText = String.format("%1$s 已暂停下载", task.getShowName());
        } else if (state == RPPDStateTag.D_STATE_COMPLETED) {
            tickerText = String.format("%1$s 未安装", task.getShowName());
        } else {
            tickerText = String.format("%1$s 正在下载", task.getShowName());
        }
        builder.setContentTitle(tickerText);
        builder.setTicker(tickerText);
        int progress;
        // A size of 0 or less gives progress 0, which avoids dividing by zero or a negative size.
        // For example, 30 MB downloaded of 120 MB gives 25. A downloaded size larger than the file
        // size is capped at 100.
        if (task.getFileSize() <= 0) {
            progress = 0;
        } else {
            progress = (int) (100 * ((float) task.getDSize() / (float) task.getFileSize()));
        }
        if (progress > 100) {
            progress = 100;
        }
        builder.setProgress(100, progress, false);
        String contentText = Formatter.formatFileSize(context, task.getDSize()) + "/";
        // Sizes of 0 and -1 get placeholder text; any other value, including other negatives, is
        // formatted as a size.
        if (task.getFileSize() == 0) {
            contentText += "等待获取";
        } else if (task.getFileSize() == -1) {
            contentText += "未知";
        } else {
            contentText += Formatter.formatFileSize(context, task.getFileSize());
        }
        // Only the downloading state gets a suffix and the ongoing flag. The suffix is chosen in
        // this order: no network, then the retry count if above 0, then the speed if it is not
        // empty.
        if (state == RPPDStateTag.D_STATE_DOWNLOADING) {
            if (!PPNetWorkReceiver.isAvailable()) {
                contentText += "  尝试连接中";
            } else if (task.getCurRetryCnt() > 0) {
                contentText += "  " + String.format("第%1$d次重试", task.getCurRetryCnt());
            } else {
                String speed = task.getSpeed();
                if (!TextUtils.isEmpty(speed)) {
                    contentText += "  " + String.format("%1$s/s", speed);
                }
            }
            builder.setOngoing(true);
        }
        builder.setContentText(contentText);
        builder.setSmallIcon(iconResId);

        Intent openIntent = createIntent();
        builder.setContentIntent(PendingIntent.getActivity(context, 0, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT));
        builder.setAutoCancel(true);
        notificationManager.notify(-4, builder.getNotification());
    }

    @Override
    public void onDTaskInfoChanged(RPPDTaskInfo task) {
    }

    @Override
    public void onDTaskDSizeChanged(RPPDTaskInfo task, float oldDSize, float newDSize) {
        // Silent tasks never update the notification; other tasks update it only under the
        // single-download condition in showProgressNotification.
        if (!task.isSilentTask()) {
            showProgressNotification(task);
        }
    }

    private void showProgressNotification(RPPDTaskInfo task) {
        // Uses taskCount from the last refresh, not a fresh count; tasks whose resId is -2 never
        // update the progress notification.
        if (taskCount == 1 && task.getResId() != -2) {
            showTaskNotification(task, RPPDStateTag.D_STATE_DOWNLOADING);
        }
    }

    @Override
    public void onDTaskStateChanged(RPPDTaskInfo task) {
        refreshNotification();
    }

    @Override
    public boolean onDTaskAdded(RPPDTaskInfo task, int createResult) {
        return false;
    }

    @Override
    public boolean onDTaskListAdded(List<RPPDTaskInfo> addedDTasks,
            List<RPPDTaskInfo> movedDTasks) {
        return false;
    }

    @Override
    public boolean onDTaskDeleted(RPPDTaskInfo task, int event) {
        // The old notification is cancelled first, and refreshNotification then posts a new one if
        // any task still qualifies.
        notificationManager.cancel(-4);
        refreshNotification();
        return false;
    }

    @Override
    public boolean onDTaskListDeleted(List<RPPDTaskInfo> tasks, int event) {
        notificationManager.cancel(-4);
        refreshNotification();
        return false;
    }

    @Override
    public boolean onDTaskCompleted(RPPDTaskInfo task) {
        return false;
    }

    @Override
    public boolean onDTaskErrored(RPPDTaskInfo task) {
        return false;
    }

    @Override
    public void onTaskStateChanged(PackageTask packageTask) {
        // Package task changes re-run the refresh, because the completed-not-installed list
        // depends on what LocalAppManager reports as installed.
        refreshNotification();
    }

    @Override
    public void onTaskFailed(PackageTask packageTask, int failCode) {

    }
}
