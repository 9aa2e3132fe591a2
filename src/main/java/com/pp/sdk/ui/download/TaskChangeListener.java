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
	public boolean onDTaskAdded(RPPDTaskInfo mTask,int resType) {
		if (mTask.isExternalDTask()) {
			DownloadLogger.reportHighSpeedDownAdd(mTask);
		} else {
			DownloadLogger.reportDownloadAdd(mTask);
		}
		return true;
	}

	@Override
	public boolean onDTaskListAdded(List<RPPDTaskInfo> addedList,List<RPPDTaskInfo> modifiedList) {
		for (RPPDTaskInfo mTask : addedList) {
			onDTaskAdded(mTask,0);
		}
		return true;
	}

	@Override
	public boolean onDTaskDeleted(RPPDTaskInfo mTask,int resType) {
		if (mTask.isExternalDTask()) {
			DownloadLogger.reportHighSpeedDownDelete(mTask);
		} else {
			DownloadLogger.reportDownloadDelete(mTask);
		}

		boolean needDelete = RPPDTaskTools.isNeedDeleteDTask(mTask);
		if (needDelete) {
			PPLocalAppBean localApp = LocalAppManager.getInstance()
					.getLocalApp(mTask.getPackageName());
			if (localApp != null && localApp.needUpdate()) {
				PPUpdateAppBean bean = localApp.getUpdateBean();
				if (bean.uniqueId == mTask.getUniqueId()) {
					LocalAppManager.getInstance().removeUpdateApp(bean, false);
				}
			}
		}

		return false;
	}

	@Override
	public boolean onDTaskListDeleted(List<RPPDTaskInfo> list, int resType) {
		for (int i = 0; i < list.size(); i++) {
			RPPDTaskInfo taskTmp = list.get(i);
			onDTaskDeleted(taskTmp, resType);
		}
		return false;
	}

	@Override
	public void onDTaskDSizeChanged(RPPDTaskInfo mTask, float progress, float max) {
		if (progress == 0 && max > 0) {
			if (mTask.isExternalDTask() && mTask.getResId() != -2) {
				DownloadLogger.reportHighSpeedDownStart(mTask);
				return;
			} else if (mTask.isApkFile()) {
				DownloadLogger.reportDownloadStart(mTask);
			} else {
				return;
			}

		}
		if (progress < 100 && max == 100 && !mTask.isExternalDTask()
				&& mTask.isApkFile()) {
			DownloadLogger.reportDownloadSuccess(mTask);
		}
	}

	@Override
	public void onDTaskInfoChanged(RPPDTaskInfo mTask) {

	}

	@Override
	public boolean onDTaskCompleted(RPPDTaskInfo mTask) {
		handleTaskAction(mTask);
		return true;
	}

	@Override
	public boolean onDTaskErrored(RPPDTaskInfo mTask) {
		return true;
	}

	@Override
	public void onDTaskStateChanged(RPPDTaskInfo mTask) {
		int state = mTask.getState();
		switch (state) {
			case 4:
				DownloadLogger.reportHighSpeedDownSuccess(mTask);
				break;
			case 5:
				DownloadLogger.reportDownloadError(mTask);
				break;

			default:
				break;
		}
	}

	public static void handleTaskAction(final RPPDTaskInfo task) {
		switch (task.getActionType()) {
		case 0:
		case 7:
		case 8:
			boolean isAutoInstall = SettingStore.getInstance().getBit(6)
					|| SettingStore.getInstance().getBit(15);
			if (isAutoInstall) {
				addToAppManager(task);
			}
			break;
		case 1:
			addToAppManager(task);
			break;
		case 5:
			showWarningDialog(task, "安装正版应用前需要卸载掉盗版应用");
			break;
		default:
			break;
		}

	}

	private static void addToAppManager(final RPPDTaskInfo task) {
		if (task.isApkFile()) {
			if (checkVersionConflict(task)) {
				LocalAppManager.getInstance().addTask(
						PackageTask.createFullTask(task.getUniqueId(), task.getPackageName(),
								task.getShowName(), task.getRealLocalApkPath(), task.getVersionName(),
								task.getVersionCode(), task.getDUrl(), task.getResId(), task.getResType()));
			}
		}
	}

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
