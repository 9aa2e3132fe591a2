/*
 * Turns download-task callbacks into DownloadLogger reports and, once a download completes, into
 * install work. The add, delete, size and state callbacks each pick a report, with external tasks
 * using the high-speed variants. A deleted task can also remove the matching pending update record
 * from LocalAppManager. On completion, handleTaskAction chooses by action type between queuing a
 * PackageTask install, asking the user through a ConfirmDialogView shown in OverlayWindow, or
 * doing nothing.
 */
package com.pp.sdk.ui.download;

import android.view.View;

import com.pp.sdk.bean.PPLocalAppBean;
import com.pp.sdk.bean.PPUpdateAppBean;
import com.pp.sdk.downloader.info.RPPDTaskInfo;
import com.pp.sdk.downloader.listeners.RPPOnDTaskChangedListener;
import com.pp.sdk.downloader.listeners.RPPOnDTaskListener;
import com.pp.sdk.downloader.manager.RPPDTaskTools;
import com.pp.sdk.downloader.tag.RPPDErrTag;
import com.pp.sdk.downloader.tag.RPPDResTypeTag;
import com.pp.sdk.downloader.tag.RPPDStateTag;
import com.pp.sdk.foundation.pm.LocalAppManager;
import com.pp.sdk.foundation.pm.PackageTask;
import com.pp.sdk.foundation.prefs.SettingStore;
import com.pp.sdk.main.AppRuntime;
import com.pp.sdk.ui.inform.ConfirmDialogView;
import com.pp.sdk.ui.inform.OverlayWindow;

import java.util.List;

public class TaskChangeListener implements RPPOnDTaskChangedListener,
		RPPOnDTaskListener, RPPDErrTag, RPPDResTypeTag {


	@Override
	public boolean onDTaskAdded(RPPDTaskInfo task,int createResult) {
		if (task.isExternalDTask()) {
			DownloadLogger.reportHighSpeedDownAdd(task);
		} else {
			DownloadLogger.reportDownloadAdd(task);
		}
		return true;
	}

	@Override
	public boolean onDTaskListAdded(List<RPPDTaskInfo> addedList,List<RPPDTaskInfo> modifiedList) {
		// Each added task goes through the single-task path with a createResult of 0.
		for (RPPDTaskInfo task : addedList) {
			onDTaskAdded(task,0);
		}
		return true;
	}

	@Override
	public boolean onDTaskDeleted(RPPDTaskInfo task,int event) {
		if (task.isExternalDTask()) {
			DownloadLogger.reportHighSpeedDownDelete(task);
		} else {
			DownloadLogger.reportDownloadDelete(task);
		}

		// The update record is dropped only when isNeedDeleteDTask agrees and the installed app's
		// pending update has the same uniqueId as the deleted task; deleting another task for the
		// same package leaves the update in place.
		boolean needDelete = RPPDTaskTools.isNeedDeleteDTask(task);
		if (needDelete) {
			PPLocalAppBean localApp = LocalAppManager.getInstance()
					.getLocalApp(task.getPackageName());
			if (localApp != null && localApp.needUpdate()) {
				PPUpdateAppBean bean = localApp.getUpdateBean();
				if (bean.uniqueId == task.getUniqueId()) {
					LocalAppManager.getInstance().removeUpdateApp(bean, false);
				}
			}
		}

		return false;
	}

	@Override
	public boolean onDTaskListDeleted(List<RPPDTaskInfo> list, int event) {
		for (int i = 0; i < list.size(); i++) {
			RPPDTaskInfo task = list.get(i);
			onDTaskDeleted(task, event);
		}
		return false;
	}

	@Override
	public void onDTaskDSizeChanged(RPPDTaskInfo task, float oldDSize, float newDSize) {
		// A size moving from 0 to above 0 counts as a start. An external task whose resId is not
		// -2 reports a high-speed start and stops. Any other APK reports a normal start and falls
		// through, so a non-external APK jumping from 0 straight to 100 reports both start and
		// success. Other files stop here.
		if (oldDSize == 0 && newDSize > 0) {
			if (task.isExternalDTask() && task.getResId() != -2) {
				DownloadLogger.reportHighSpeedDownStart(task);
				return;
			} else if (task.isApkFile()) {
				DownloadLogger.reportDownloadStart(task);
			} else {
				return;
			}

		}
		// Success is reported on the step that reaches exactly 100 from below, and only for
		// non-external APKs.
		if (oldDSize < 100 && newDSize == 100 && !task.isExternalDTask()
				&& task.isApkFile()) {
			DownloadLogger.reportDownloadSuccess(task);
		}
	}

	@Override
	public void onDTaskInfoChanged(RPPDTaskInfo task) {

	}

	@Override
	public boolean onDTaskCompleted(RPPDTaskInfo task) {
		handleTaskAction(task);
		return true;
	}

	@Override
	public boolean onDTaskErrored(RPPDTaskInfo task) {
		return true;
	}

	@Override
	public void onDTaskStateChanged(RPPDTaskInfo task) {
		// The completed state is logged through the high-speed success report without checking
		// isExternalDTask; regular APK success comes from the size callback.
		int state = task.getState();
		switch (state) {
			case RPPDStateTag.D_STATE_COMPLETED:
				DownloadLogger.reportHighSpeedDownSuccess(task);
				break;
			case RPPDStateTag.D_STATE_ERROR:
				DownloadLogger.reportDownloadError(task);
				break;

			default:
				break;
		}
	}

	public static void handleTaskAction(final RPPDTaskInfo task) {
		// NONE and the two update action types install only when SettingStore bit 6 or bit 15 is
		// set. INSTALL always tries, REPLACE_PIRACY goes straight to the warning dialog, and other
		// types do nothing.
		switch (task.getActionType()) {
		case D_ACTION_TYPE_NONE:
		case D_ACTION_TYPE_WIFI_UPDATE:
		case D_ACTION_TYPE_ONEKEY_UPDATE:
			boolean isAutoInstall = SettingStore.getInstance().getBit(6)
					|| SettingStore.getInstance().getBit(15);
			if (isAutoInstall) {
				addToAppManager(task);
			}
			break;
		case D_ACTION_TYPE_INSTALL:
			addToAppManager(task);
			break;
		case D_ACTION_TYPE_REPLACE_PIRACY:
			showWarningDialog(task, "安装正版应用前需要卸载掉盗版应用");
			break;
		default:
			break;
		}

	}

	private static void addToAppManager(final RPPDTaskInfo task) {
		// Only APK files are queued, and only when checkVersionConflict finds no conflict; a
		// conflict shows a dialog instead.
		if (task.isApkFile()) {
			if (checkVersionConflict(task)) {
				LocalAppManager.getInstance().addTask(
						PackageTask.createFullTask(task.getUniqueId(), task.getPackageName(),
								task.getShowName(), task.getRealLocalApkPath(), task.getVersionName(),
								task.getVersionCode(), task.getDUrl(), task.getResId(), task.getResType()));
			}
		}
	}

	/**
	 * Returns true when the package is not installed. Otherwise a pending update with detectFlag 1
	 * is checked before the downgrade test. For example, an installed versionCode of 120 against a
	 * task of 110 shows the uninstall warning and returns false, while equal codes pass.
	 */
	private static boolean checkVersionConflict(final RPPDTaskInfo task) {
		PPLocalAppBean installedApp = LocalAppManager.getInstance()
				.getLocalApp(task.getPackageName());
		if (installedApp != null) {
			String errMsg = null;
			PPUpdateAppBean update = installedApp.getUpdateBean();
			if (update != null && update.detectFlag == 1) {
				errMsg = "安装正版应用前需要卸载掉盗版应用";
			} else if (installedApp.versionCode > task.getVersionCode()) {
				errMsg = "安装历史版本需要卸载掉当前版本";
			}
			if (errMsg != null) {
				showWarningDialog(task, errMsg);
				return false;
			}
		}
		return true;
	}

	private static void showWarningDialog(final RPPDTaskInfo task,
			String errMsg) {
		final ConfirmDialogView dialog = new ConfirmDialogView(AppRuntime
				.getAppContext());
		dialog.setClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog hides on any click; only the OK button then queues a linked task,
				// built from getLocalPath rather than the getRealLocalApkPath used for the full
				// task.
				OverlayWindow.getInstance(AppRuntime.getAppContext()).hide(
						dialog);

				if (v == dialog.getOkButton()) {
					LocalAppManager.getInstance().addTask(
							PackageTask.createLinkedTask(task.getUniqueId(), task.getPackageName(),
									task.getShowName(), task.getLocalPath(), task.getVersionName(),
									task.getVersionCode(), task.getDUrl(), task.getResId(), task.getResType()));
				}
			}
		});
		dialog.setTvContent(errMsg);
		OverlayWindow.getInstance(AppRuntime.getAppContext()).show(dialog);
	}

}
