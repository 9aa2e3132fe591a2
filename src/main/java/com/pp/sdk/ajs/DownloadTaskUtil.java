/*
 * Helpers that act on a download task identified by its unique id: resume or repair it, install
 * its finished APK, or launch an installed package. Each method looks the task up through
 * RPPDTaskInfoManager and hands the actual work to RPPDServiceManager or LocalAppManager. When the
 * user must decide, showWifiOnlyDialog and showRetryDialog put a ConfirmDialogView on the
 * OverlayWindow and act only when its OK button is clicked, so the calling method returns before
 * that click. Failures that need no decision are reported through Toaster.
 */
package com.pp.sdk.ajs;

import android.content.Context;
import android.view.View;

import com.pp.sdk.downloader.db.RPPSharedPref;
import com.pp.sdk.downloader.info.RPPDTaskInfo;
import com.pp.sdk.downloader.manager.RPPDServiceManager;
import com.pp.sdk.downloader.manager.RPPDTaskInfoManager;
import com.pp.sdk.downloader.manager.RPPDTaskTools;
import com.pp.sdk.foundation.e.FileUtils;
import com.pp.sdk.foundation.e.StorageUtils;
import com.pp.sdk.foundation.pm.LocalAppManager;
import com.pp.sdk.foundation.pm.PackageTask;
import com.pp.sdk.foundation.system.PackageUtils;
import com.pp.sdk.main.AppRuntime;
import com.pp.sdk.ui.download.DownloadErrors;
import com.pp.sdk.ui.inform.ConfirmDialogView;
import com.pp.sdk.ui.inform.OverlayWindow;
import com.pp.sdk.ui.inform.Toaster;

/**
 * Description: 下载任务工具类
 */
public class DownloadTaskUtil {
	/**
	 * Returns PackageUtils.launchApp's result unchanged and adds a toast only on failure.
	 */
	public static boolean launchApp(Context context, String pkgName) {
		if (PackageUtils.launchApp(context, pkgName)) {
			return true;
		} else {
			Toaster.show("打开应用失败");
			return false;
		}
	}

	/**
	 * 恢复下载任务，返回处理后的状态
	 */
	public static byte resolveTaskState(Context context, long taskId) {
		// Result codes set below: 5 no task found, 1 task deleted, 2 restarted as a new task built
		// from the old one's fields, 3 wifi-only dialog shown, 4 file lost and retry dialog shown;
		// 0 is left both when the task is started and when an error toast was shown.
		byte taskState = 0;
		final RPPDTaskInfo info = RPPDTaskInfoManager.getInstance()
				.getDTaskInfoByUniqueId(taskId);
		if (info == null) {
			taskState = 5;
		} else if (RPPDTaskTools.isNeedDeleteDTask(info)) {
			// 删除已下载资源
			RPPDServiceManager.getInstance().deleteDTask(taskId, true);
			taskState = 1;
		} else if (RPPDTaskTools.isNeedRetryDTask(info)) {
			RPPDTaskInfo taskInfo = RPPDTaskTools.createPPDTaskInfo(taskId,
					info.getDUrl(), info.getIconUrl(), info.getShowName(),
					info.getResType(), info.getResId(), info.getVersionName(),
					info.getVersionCode(), info.getPackageName());
			RPPDServiceManager.getInstance().restartNewDTask(taskInfo);
			taskState = 2;
		} else {
			// A value of -1 means no error; any other value ends in a toast, unless it is 2 while
			// the wifi-only preference is on.
			final int taskErrCode = RPPDTaskTools.checkNetworkState(info);
			if (taskErrCode == 2 && RPPSharedPref.getInstance(context)
					.isWifiOnly()) {
				showWifiOnlyDialog(context, taskId);
				// 待wifi状况下载
				taskState = 3;
			} else {
				int errNum = taskErrCode;
				// Unmounted external storage overrides whatever network code came back, so the
				// toast reports error 3 instead.
				if (!StorageUtils.isExternalStorageMounted()) {
					errNum = 3;
				}
				if (errNum != -1) {
					Toaster.show(DownloadErrors.getErrorTitle(errNum));
				} else {
					// A task with a known size but no temp file cannot resume, so a retry dialog
					// is shown; with a fileSize of 0 the task is started even if the temp file is
					// missing.
					if (!FileUtils.exists(info.getTmpDPath())
							&& info.getFileSize() > 0) {
						showRetryDialog(context, "该下载文件已丢失,需要重新下载吗?", taskId);
						// 文件已丢失
						taskState = 4;
					} else {
						RPPDServiceManager.getInstance().startDTask(taskId);
					}
				}
			}
		}
		return taskState;
	}

	/**
	 * 显示是否wifionly
	 */
	public static void showWifiOnlyDialog(Context context, final long taskId) {
		// The dialog is built and shown with the application context from AppRuntime.
		final ConfirmDialogView dialog = new ConfirmDialogView(
				AppRuntime.getAppContext());
		dialog.setClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Every click hides the dialog first; only the OK button changes the wifi-only
				// setting, so cancel just dismisses it.
				OverlayWindow.getInstance(AppRuntime.getAppContext()).hide(
						dialog);
				if (v == dialog.getOkButton()) {
					RPPDServiceManager.getInstance()
							.setWifiOnly(false, true, false);
				}
			}
		});

		dialog.setTvContent("当前为2G/3G/4G网络，下载将产生流量");
		dialog.setTvBtnOk("点击继续");
		dialog.setTvBtnCancel("稍后下载");
		OverlayWindow.getInstance(AppRuntime.getAppContext()).show(dialog);
	}

	/**
	 * 是否重试
	 */
	public static void showRetryDialog(Context context, String msg,
			final long taskId) {
		final ConfirmDialogView dialog = new ConfirmDialogView(
				AppRuntime.getAppContext());
		dialog.setClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				OverlayWindow.getInstance(AppRuntime.getAppContext()).hide(
						dialog);
				if (v == dialog.getOkButton()) {
					// The task is looked up again at click time, so if the task is gone by then,
					// no restart happens.
					final RPPDTaskInfo taskinfo = RPPDTaskInfoManager
							.getInstance().getDTaskInfoByUniqueId(taskId);
					if (taskinfo != null) {
						final RPPDTaskInfo info = RPPDTaskTools
								.createPPDTaskInfo(taskId, taskinfo.getDUrl(),
										taskinfo.getIconUrl(),
										taskinfo.getShowName(),
										taskinfo.getResType(),
										taskinfo.getResId(),
										taskinfo.getVersionName(),
										taskinfo.getVersionCode(),
										taskinfo.getPackageName());
						// Restarts under the same id with fresh task info copied from the stored
						// task's URL, icon, name, resource and version fields.
						RPPDServiceManager.getInstance().restartNewDTask(info);
					}
				}
			}
		});
		dialog.setTvContent(msg);
		OverlayWindow.getInstance(AppRuntime.getAppContext()).show(dialog);
	}

	/**
	 * 安装下载完成的app
	 */
	public static boolean installDownloadedTask(Context context, long taskId) {
		// Returns true only once the install task is queued with LocalAppManager; a missing task
		// returns false silently, and a missing or invalid APK shows a retry dialog and returns
		// false.
		boolean isInstall = false;
		final RPPDTaskInfo taskInfo = RPPDTaskInfoManager.getInstance()
				.getDTaskInfoByUniqueId(taskId);
		if (taskInfo != null) {
			String localApkPath = taskInfo.getRealLocalApkPath();
			if (!FileUtils.exists(localApkPath)) {
				showRetryDialog(context, "该下载文件已丢失,需要重新下载吗?", taskId);
			} else if (!PackageUtils.isArchiveValid(context, localApkPath)) {
				showRetryDialog(context, "网络数据异常,下载资源已损坏,需要重新下载吗?", taskId);
			} else {
				LocalAppManager.getInstance().addTask(
						PackageTask.createFullTask(taskId,
								taskInfo.getPackageName(), taskInfo.getShowName(),
								taskInfo.getRealLocalApkPath(),
								taskInfo.getVersionName(), taskInfo.getVersionCode(),
								taskInfo.getDUrl(), taskInfo.getResId(),
								taskInfo.getResType()));
				isInstall = true;
			}
		}
		return isInstall;
	}
}
