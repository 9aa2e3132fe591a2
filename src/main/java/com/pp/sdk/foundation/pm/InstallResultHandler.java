/*
 * Handles finished and failed install (type 1) and uninstall (type 2) package tasks as a
 * LocalAppManager listener, showing toasts, deleting APK files and logging stat events. Successful
 * auto-install tasks only log an event, with optional file deletion, while other installs go
 * through handleInstallSuccess. Failures with a few fixed codes get a direct message or nothing;
 * the rest are routed by task type. Install errors are mapped to messages, and signature or
 * downgrade conflicts open a dialog that can queue a new uninstall task back into LocalAppManager.
 * Failures not matched by any message fall back to the system installer or uninstaller.
 */
package com.pp.sdk.foundation.pm;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.pp.sdk.bean.PPEventLog;
import com.pp.sdk.downloader.info.RPPDTaskInfo;
import com.pp.sdk.downloader.manager.RPPDTaskInfoManager;
import com.pp.sdk.foundation.system.PackageUtils;
import com.pp.sdk.foundation.d.SerialExecutor;
import com.pp.sdk.foundation.e.FileUtils;
import com.pp.sdk.foundation.prefs.SettingStore;
import com.pp.sdk.main.AppRuntime;
import com.pp.sdk.stat.config.StatTagNames;
import com.pp.sdk.stat.core.StatLogger;
import com.pp.sdk.ui.download.DownloadLogger;
import com.pp.sdk.ui.inform.ConfirmDialogView;
import com.pp.sdk.ui.inform.OverlayWindow;
import com.pp.sdk.ui.inform.Toaster;

/**
 * 安装/卸载结果的处理
 */

public class InstallResultHandler implements LocalAppManager.TaskStatusListener {

    /**
     * Created on the first install failure report and reused for every later report.
     */
    private SerialExecutor executor;

    @Override
    public void onTaskStateChanged(PackageTask task) {
        Context ctx = AppRuntime.getAppContext();
        switch (task.type) {
            case 1:
                // Auto-installed tasks skip all success toasts and only get the stat event.
                if (task.autoInstall) {
                    reportSilentInstall(ctx, task);
                } else {
                    handleInstallSuccess(ctx, task);
                }
                break;

            case 2:
                // Uninstall success is shown only when notifications are enabled and the task is
                // either not silent or verified. For example, a silent unverified uninstall shows
                // nothing.
                if (task.notifyEnabled && (!task.silent || task.verified)) {
                    Toaster.show(String.format("%1$s 卸载成功", task.label));
                }
                break;

        }

    }

    private void handleInstallSuccess(Context ctx, PackageTask task) {
        if (!task.notifyEnabled) {
            return;
        }

        DownloadLogger.reportInstallFinish(task);
        // A deleted task is treated as a restore: its file is removed and a restore message
        // replaces the install message.
        if (task.deleted) {
            FileUtils.deleteRecursively(task.filePath);
            Toaster.show(String.format("%1$s 还原成功", task.label));
            return;
        }

        if (task.updateOnly) {
            return;
        }

        // Setting bit 2 removes the package after install. With forceUpdate set, the plain success
        // toast is shown instead of the deletion message.
        if (SettingStore.getInstance().getBit(2)) {
            FileUtils.deleteRecursively(task.filePath);
            if (!task.forceUpdate) {
                Toaster.show(String.format("%1$s安装成功，已帮您删除安装包", task.label));
                return;
            }
        }
        Toaster.show(String.format("%1$s 安装成功", task.label));
    }

    @Override
    public void onTaskFailed(PackageTask task, int errorCode) {
        Context ctx = AppRuntime.getAppContext();
        switch (errorCode) {
            // Codes -1000003 and -1000001 end with no message and no report.
            case -1000003:
                break;
            case -1000001:
                break;
            case -1000007:
                //文件不存在
                Toaster.show("apk文件已被删除，安装失败");
                break;
            case -1000009:
                Toaster.show("该系统应用已存在，无需还原");
                break;
            // Type 2 failures go through handleSilentError, which only calls handleSilentFailure.
            // Any other type goes to handleSilentFailure, which does nothing for types other than
            // 1 and 2.
            default:
                switch (task.type) {
                    case 1:
                        handleInstallError(ctx, task, errorCode);
                        break;

                    case 2:
                        handleSilentError(ctx, task, errorCode);
                        break;

                    default:
                        handleSilentFailure(ctx, task);
                        break;
                }
                break;
        }
    }

    private void handleInstallError(Context ctx, PackageTask task, int errorCode) {
        // The failure is reported before any message, for every error code.
        reportInstallFailure(task, errorCode);
        switch (errorCode) {
            case -104:
            case -25:
                // Codes -104 and -25 ask the user to uninstall the installed app rather than just
                // showing a toast.
                showConflictDialog(task, errorCode);
                break;

            case -100:
            case -2:
                String msg = String.format("%1$s 安装失败， 无效的APK", task.label);
                Toaster.show(msg);
                break;

            case -105:
            case -22:
                Toaster.show("解析签名异常，安装失败");
                break;
            case -24:
            case -16:
            case -13:
            case -9:
            case -8:
            case -7:
                Toaster.show("不兼容的安装包,安装失败");
                break;
            case -103:
                Toaster.show("找不到合法签名，安装失败");
                break;
            case -18:
            case -11:
            case -4:
                Toaster.show("系统空间不足,安装失败");
                break;
            case -20:
                Toaster.show("无可用存储设备,安装失败");
                break;
            case -19:
            case -3:
                Toaster.show("无效的安装路径,安装失败");
                break;
            // Unlisted codes, for example -1, fall back to handleSilentFailure, which toasts and
            // hands the same file to the system installer.
            default:
                handleSilentFailure(ctx, task);
                break;
        }
    }

    private void showConflictDialog(final PackageTask task, int errorCode) {
        final ConfirmDialogView dialog = new ConfirmDialogView(AppRuntime.getAppContext());
        dialog.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is hidden on any click. Only the OK button queues the uninstall, and
                // the failed install is not retried here.
                OverlayWindow.getInstance(AppRuntime.getAppContext()).hide(dialog);
                if (v == dialog.getOkButton()) {
                    PackageTask uninstallTask = PackageTask.createUninstallTask(task.packageName, task.label, task.versionName, task.versionCode);
                    LocalAppManager.getInstance().addTask(uninstallTask);
                }
            }
        });

        String msgPrompt = "";
        // -25 gets the older-version text, and -104 gets the signature-mismatch text.
        if (errorCode == -25) {
            msgPrompt = "安装历史版本需要卸载掉当前版本";
        } else {
            msgPrompt = "签名不一致，请先卸载已安装的应用";
        }
        dialog.setTvContent(msgPrompt);
        OverlayWindow.getInstance(AppRuntime.getAppContext()).show(dialog);
    }

    private void handleSilentError(Context ctx, PackageTask task, int errorCode) {
        handleSilentFailure(ctx, task);
    }

    private void handleSilentFailure(Context ctx, PackageTask task) {
        switch (task.type) {
            case 1:
                Toaster.show(String.format("%1$s 静默安装失败", task.label));
                // After a silent install fails, the file is passed to PackageUtils.installApk.
                PackageUtils.installApk(ctx, task.filePath);
                break;
            case 2:
                Toaster.show(String.format("%1$s 静默卸载失败", task.label));
                // Verified uninstall tasks get only the toast and no system uninstall request.
                if (!task.verified) {
                    PackageUtils.uninstallApp(ctx, task.packageName);
                }
                break;

        }
    }

    private void reportSilentInstall(Context ctx, PackageTask task) {
        // Bit 2 is the same delete-after-install setting checked in handleInstallSuccess.
        if (SettingStore.getInstance().getBit(2)) {
            FileUtils.deleteRecursively(task.filePath);
        }
        PPEventLog ev = new PPEventLog();
        ev.action = "auto_install_success";
        ev.page = "silence";
        ev.resId = "" + task.resourceType;
        ev.resName = task.label;
        ev.resType = StatTagNames.toCategoryName(task.resourceSubtype);
        // clickTarget is "1" when extra has text and "0" when it is null or empty.
        ev.clickTarget = TextUtils.isEmpty(task.extra) ? "0" : "1";
        ev.packId = "" + (int) task.taskId;
        StatLogger.logEvent(ev);
    }

    private void reportInstallFailure(final PackageTask task, final int errorCode) {
        if (executor == null) {
            executor = new SerialExecutor();
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                RPPDTaskInfo taskInfo = RPPDTaskInfoManager.getInstance().getDTaskInfoByUniqueId(task.taskId);
                // No report is made when the download record is missing or belongs to an external
                // download.
                if (taskInfo == null || taskInfo.isExternalDTask()) {
                    return;
                }

                PPEventLog ev = new PPEventLog();
                ev.action = "install_fail";
                // forceUpdate tasks are logged under page "silence", and all others under
                // "system".
                ev.page = task.forceUpdate ? "silence" : "system";
                ev.module = taskInfo.getCheckMD5();
                ev.clickTarget = "0";
                ev.resType = StatTagNames.toCategoryName(task.resourceSubtype);
                ev.resId = "" + task.resourceType;
                ev.resName = task.label;
                // The raw error code goes into the position field. Concatenating description with
                // "" turns a null description into the text "null".
                ev.position = "" + errorCode;
                ev.searchKeyword = task.description + "";
                ev.packId = "" + (int) task.taskId;
                StatLogger.logEvent(ev);
            }
        });
    }
}
