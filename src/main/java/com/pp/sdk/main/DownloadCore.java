/*
 * Adds download wiring and an idle clean-up timer to the core start-up. onPreInit starts a
 * settings and device-UUID job on the shared executor. onPostInit runs only outside the download
 * process; it registers one TaskChangeListener for four source types and for whole-task changes,
 * plus feedback, install and update listeners. Activities report their start through
 * setForegroundActivity and their stop through scheduleIdleStop, which starts a 2000 ms countdown
 * that ends in onIdleTimeout.
 */
package com.pp.sdk.main;

import android.app.Activity;
import android.content.Context;

import com.pp.sdk.downloader.manager.RPPDTaskInfoManager;
import com.pp.sdk.downloader.tag.RPPDResTypeTag;
import com.pp.sdk.foundation.image.ImageLoader;
import com.pp.sdk.foundation.pm.InstallResultHandler;
import com.pp.sdk.foundation.pm.LocalAppManager;
import com.pp.sdk.foundation.prefs.SettingStore;
import com.pp.sdk.foundation.d.ExecutorProvider;
import com.pp.sdk.stat.core.StatLogger;
import com.pp.sdk.update.UpdateCountListener;
import com.pp.sdk.task.DeviceInfo;
import com.pp.sdk.ui.download.ActionFeedbackListener;
import com.pp.sdk.ui.download.TaskChangeListener;

/**
 * 核心初始化: 注册下载任务监听, 并在前台Activity停止后延时触发空闲处理
 */
public class DownloadCore extends AppCore {
    private static Activity foregroundActivity;
    /**
     * Holds the countdown that has not yet run, or null after it fires. Only one is kept, so a new
     * stop restarts the delay instead of queuing a second clean-up.
     */
    Runnable pendingStopTask;
    @Override
    protected void onPostInit(Context context) {
        super.onPostInit(context);

        TaskChangeListener listener = new TaskChangeListener();
        RPPDTaskInfoManager.getInstance().registerDTaskListener(RPPDResTypeTag.D_SOURCE_TYPE_PP, listener);
        RPPDTaskInfoManager.getInstance().registerDTaskListener(RPPDResTypeTag.D_SOURCE_TYPE_YOUKU, listener);
        RPPDTaskInfoManager.getInstance().registerDTaskListener(RPPDResTypeTag.D_SOURCE_TYPE_9YOU, listener);
        RPPDTaskInfoManager.getInstance().registerDTaskListener(RPPDResTypeTag.D_SOURCE_TYPE_COMMON, listener);
        RPPDTaskInfoManager.getInstance().registerWholeDTaskChangedListener(listener);
        ActionFeedbackListener actListener = new ActionFeedbackListener();
        RPPDTaskInfoManager.getInstance().registerDTaskListener(RPPDResTypeTag.D_SOURCE_TYPE_PP, actListener);
        // 监听安装器
        LocalAppManager.getInstance().addStatusListener(new InstallResultHandler());
        // 注册计数器
        LocalAppManager.getInstance().addUpdateListener(true,
                new UpdateCountListener());

    }

    @Override
    protected void onPreInit(final Context context) {
        super.onPreInit(context);
        // Runs off the calling thread, and attach goes straight on to getProcessType without
        // waiting. Code in onPostInit therefore cannot count on the UUID being ready.
        ExecutorProvider.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                SettingStore.getInstance();
                DeviceInfo.initUuid(context);
            }
        });
    }

    public void setForegroundActivity(Activity activity){
        foregroundActivity = activity;
    }
    
    public void scheduleIdleStop(Activity activity){
        // Only the activity last reported as foreground starts a countdown. A stop from an older
        // activity, for example after another activity has started, is ignored.
        if(activity == foregroundActivity){
            if(pendingStopTask != null){
                AppRuntime.removeCallbacks(pendingStopTask);
            }
            pendingStopTask = new DelayedStopTask();
            AppRuntime.postDelayed(pendingStopTask, 2000L);
        }
    }
    
    @Override
    public void onIdleTimeout(){
        ImageLoader.clearCache();
        StatLogger.flush();
    }

    class DelayedStopTask implements Runnable{
        @Override
        public void run() {
            onIdleTimeout();
            // Cleared after the clean-up, so the next scheduleIdleStop does not try to cancel a
            // task that has already run.
            pendingStopTask = null;
        }
    }
}
