/*
 * Reports installs of apps that were downloaded through feedback tasks. The single instance
 * subscribes itself to package events when it is first created. On each added package it looks up
 * download tasks stored under that package name. For each completed feedback task not yet marked,
 * it marks the task and sends the task's finish-install URL, with a pos parameter, as command 91.
 * Removal and change events do nothing.
 */
package com.pp.sdk.feedback;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.pp.sdk.downloader.info.RPPDTaskInfo;
import com.pp.sdk.downloader.manager.RPPDTaskInfoManager;
import com.pp.sdk.foundation.http.HttpFacade;
import com.pp.sdk.foundation.http.HttpRequest;
import com.pp.sdk.foundation.pm.PPPackageReceiver;
import com.pp.sdk.main.AppRuntime;

import java.util.List;

/**
 * 监听应用安装，为已完成的反馈下载任务上报安装完成
 */
public class InstallFeedbackReceiver implements PPPackageReceiver.PackageListener {
    /**
     * Field initialisers run before the constructor body, so context is already set when the
     * constructor registers the listener.
     */
    private Context context = AppRuntime.getAppContext();
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile InstallFeedbackReceiver instance;

    private InstallFeedbackReceiver() {
        PPPackageReceiver.addListener(context, this);
    }

    public static final InstallFeedbackReceiver getInstance() {
        // Locks only while the instance is missing; the inner check stops a second instance, which
        // would register again and report each install twice.
        if (instance == null) {
            synchronized (InstallFeedbackReceiver.class) {
                if (instance == null) {
                    instance = new InstallFeedbackReceiver();
                }
            }
        }
        return instance;
    }

    public void sendReport(String feedbackUrl,String feedbackUrlParameter) {
        if (!TextUtils.isEmpty(feedbackUrl)) {
            String url = appendPosition(feedbackUrl,feedbackUrlParameter);
            HttpRequest request = new HttpRequest();
            request.command = 91;
            request.protocolVersion = 2;
            request.putParam("url", url);
            // No listener is passed, so the result or error of the report is not handled.
            HttpFacade.getInstance().execute(request, null);
        }
    }

    public static String appendPosition(String uri, String position) {
        String url = uri;
        if (position == null) {
            position = "";
        }
        final int i = url.indexOf("?");
        try {
            if (i > 0) {
                url = url + "&pos=" + Uri.encode(position);
            } else {
                url = url + "?pos=" + Uri.encode(position);
            }
        } catch (AssertionError e) {
            e.printStackTrace();
        }
        return url;
    }

    @Override
    public void onPackageAdded(String packageName, boolean replaced) {
        if (!TextUtils.isEmpty(packageName)) {
            List<RPPDTaskInfo> dTaskInfoListByValue = RPPDTaskInfoManager.getInstance().getDTaskInfoListByValue("package_name", packageName);
            // Packages with no stored task are ignored.
            if (dTaskInfoListByValue == null || dTaskInfoListByValue.isEmpty()) {
                return;
            }
            for (int i = 0; i < dTaskInfoListByValue.size(); i++) {
                RPPDTaskInfo task = dTaskInfoListByValue.get(i);
                if (task != null && task.isCompleted() && task.isActionFeedbackTask() && !task.isFeedbackInstallFinished()) {
                    // The flag is set before the report is sent, so a task already marked is
                    // skipped on later install events for the same package.
                    task.setFeedbackInstallFinished(true);
                    sendReport(task.getFeedbackFinishInstallUrl(),task.getFeedbackUrlParameter());
                }
            }
        }
    }

    @Override
    public void onPackageRemoved(String packageName, boolean replacing) {
    }

    @Override
    public void onPackageChanged(String packageName) {
    }
}
