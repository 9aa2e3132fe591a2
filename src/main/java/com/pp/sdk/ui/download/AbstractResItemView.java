/*
 * Base list-item view for one downloadable resource. It binds a bean, registers with
 * AppTaskMonitor under the bean's unique id, and redraws the action button, status line, size text
 * and progress bar as state and task callbacks arrive. The last reported code is kept in resState,
 * and onClick switches on it to start, pause, continue, install, uninstall or open. Work goes to
 * the download service (RPPDServiceManager) or the install queue (LocalAppManager); dialogs and
 * analytics go through the attached ListContext's click handler as Bundles. Subclasses must create
 * the views in initViews, because the constructor wires listeners right after calling it.
 */
package com.pp.sdk.ui.download;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pp.sdk.ajs.DownloadTaskUtil;
import com.pp.sdk.bean.PPAppBean;
import com.pp.sdk.bean.PPBaseBean;
import com.pp.sdk.bean.PPBaseRemoteAppBean;
import com.pp.sdk.bean.PPBaseRemoteResBean;
import com.pp.sdk.bean.PPClickLog;
import com.pp.sdk.bean.PPLocalAppBean;
import com.pp.sdk.bean.PPUpdateAppBean;
import com.pp.sdk.downloader.db.RPPSharedPref;
import com.pp.sdk.downloader.info.RPPDTaskInfo;
import com.pp.sdk.downloader.manager.RPPDServiceManager;
import com.pp.sdk.downloader.manager.RPPDTaskInfoManager;
import com.pp.sdk.downloader.manager.RPPDTaskTools;
import com.pp.sdk.downloader.tag.RPPDErrTag;
import com.pp.sdk.downloader.tag.RPPDResTypeTag;
import com.pp.sdk.downloader.tag.RPPDStateTag;
import com.pp.sdk.foundation.e.FileUtils;
import com.pp.sdk.foundation.e.StorageUtils;
import com.pp.sdk.foundation.image.ImageLoader;
import com.pp.sdk.foundation.image.source.DefaultOptions;
import com.pp.sdk.foundation.network.NetworkUtils;
import com.pp.sdk.foundation.network.PPNetWorkReceiver;
import com.pp.sdk.foundation.pm.LocalAppManager;
import com.pp.sdk.foundation.pm.PackageTask;
import com.pp.sdk.foundation.queue.PendingTaskQueue;
import com.pp.sdk.foundation.system.PackageUtils;
import com.pp.sdk.stat.config.StatTagNames;
import com.pp.sdk.stat.core.StatLogger;
import com.pp.sdk.task.AppTaskMonitor;
import com.pp.sdk.ui.inform.DialogCallback;
import com.pp.sdk.ui.inform.Toaster;
import com.pp.sdk.ui.scroll.ProgressTextView;
import com.pp.sdk.ui.style.ColorRes;
import com.pp.sdk.ui.style.ViewIds;
import com.pp.sdk.ui.web.ListContext;

import java.text.DecimalFormat;

/**
 * 资源列表条目的基类，根据下载/安装状态刷新界面并处理按钮点击
 */
public abstract class AbstractResItemView extends RelativeLayout implements View.OnClickListener, View.OnLongClickListener,
		AppTaskMonitor.StatusListener, AppTaskMonitor.TaskListener, RPPDResTypeTag, RPPDStateTag,
		ProgressTextView.ProgressListener {

	/**
	 * Every getBind* accessor casts this to a concrete bean type, so a bean of another type throws
	 * ClassCastException in whichever path first reads it.
	 */
	protected PPBaseBean bindBean;

	/**
	 * True only between bind and unbind; it stops a second unregister and lets onAttachedToWindow
	 * re-register a bean that is still held after a detach.
	 */
	protected boolean isBound = false;
	/**
	 * Last code from onStateChanged or onTaskChanged: either a D_STATE_* download state or one of
	 * the numeric codes switched on below, with -1 handled as its own case. onClick, reportClick
	 * and the notify helpers all read it.
	 */
	protected int resState;

	protected View iconView;

	public TextView actionButton;

	protected TextView statusView, nameView, progressTextView;

	protected DefaultOptions displayOptions = DefaultOptions.getDefaults();
	protected ProgressTextView progressView;

	protected ImageLoader imageLoader = ImageLoader.getInstance();

	protected ListContext fragment;

	/**
	 * When true, createDownloadTaskInfo copies the bean's feedback URLs and parameter onto each
	 * new task.
	 */
	private boolean needActionFeedback;

	/**
	 * Generated once when the class is loaded, so every instance shares the same id.
	 */
	public static final int ID_ACTION = ViewIds.generateId();

	public AbstractResItemView(Context context) {
		super(context);

		// initViews must assign progressView and the click view first, because the next two lines
		// dereference them and would throw NullPointerException otherwise.
		initViews();
		initProgressListener();

		getClickView().setOnClickListener(this);

	}

	protected void initProgressListener() {
		progressView.setOnProgressTextViewListener(this);
	}

	/**
	 * Must assign actionButton, progressView, nameView, statusView, progressTextView and iconView,
	 * since the refresh methods use them without null checks.
	 */
	protected abstract void initViews();

	/**
	 * Overridable so another view can receive clicks; onClick still compares against actionButton,
	 * so any other view goes straight to handleOtherClick.
	 */
	protected View getClickView() {
		return actionButton;
	}

	public final void bind(PPBaseBean appBean) {
		// Unbinding first removes the old registration using the old bean's id before bindBean is
		// replaced; doing it later would unregister the wrong id.
		unbind();

		this.bindBean = appBean;
		this.isBound = true;

		// Draws the bean fields and the no-task layout before registering, so monitor callbacks
		// arriving afterwards overwrite a consistent baseline.
		refreshBindViews();
		refreshTaskViews(null);

		AppTaskMonitor.getInstance().registerTask(getBindUniqueId(), getBindPackageName(), getBindVersionCode(),
				getBindResType(), this);
	}

	public final void unbind() {
		// Reads the id from the current bindBean, so it must run before bindBean changes. It does
		// nothing when the view is not bound.
		if (isBound) {
			AppTaskMonitor.unregisterTask(Long.valueOf(getBindUniqueId()), this);
			this.isBound = false;
		}
	}

	protected String getBindPackageName() {
		return ((PPBaseRemoteAppBean) bindBean).packageName;
	}

	protected String getBindResName() {
		return ((PPBaseRemoteResBean) bindBean).resName;
	}

	protected String getBindVersionName() {
		return ((PPBaseRemoteAppBean) bindBean).versionName;
	}

	protected int getBindVersionCode() {
		return ((PPBaseRemoteAppBean) bindBean).versionCode;
	}

	protected long getBindUniqueId() {
		return ((PPBaseRemoteResBean) bindBean).uniqueId;
	}

	protected int getBindResType() {
		return ((PPBaseRemoteResBean) bindBean).resType;
	}

	protected int getBindResId() {
		return ((PPBaseRemoteResBean) bindBean).resId;
	}

	public PPBaseBean getBindBean() {
		return bindBean;
	}

	protected void refreshBindViews() {
		refreshNameView();
		loadIcon();
		refreshExtra();
	}

	protected void refreshNameView() {
		nameView.setText(getBindResName());
	}

	protected void loadIcon() {
		imageLoader.loadImage(((PPAppBean) bindBean).iconUrl, iconView, displayOptions, null, null);
	}

	protected void refreshExtra() {
		
	}

	/**
	 * A null task means nothing is downloading: progress and size are hidden and the bean
	 * description is shown. Otherwise the order is progress bar, status line, size text, then
	 * button label.
	 */
	protected void refreshTaskViews(RPPDTaskInfo taskInfo) {
		// 如果没有下载, 那么就清空大小
		if (taskInfo == null) {
			hideProgress();
			showAppDescription();
			hideSizeView();
		} else {
			refreshProgressView(taskInfo);
			refreshSpeedText(taskInfo);
			refreshSizeView(taskInfo);
			refreshActionText(taskInfo);
		}
	}

	protected void refreshActionText(RPPDTaskInfo taskInfo) {
		// Only the five download states change the label; any other state leaves the current
		// button text as it was.
		switch (taskInfo.getState()) {
		case D_STATE_WAITING:
			actionButton.setText("\u7b49\u5f85\u4e2d");
			break;
		case D_STATE_DOWNLOADING:
			actionButton.setText("\u6682\u505c");
			break;
		case D_STATE_STOP:
			if (RPPDTaskTools.isNeedRetryDTask(taskInfo))
				actionButton.setText("\u91cd\u4e0b");
			else
				actionButton.setText("\u7ee7\u7eed");
			break;
		case D_STATE_ERROR:
			// In the error state the delete check runs before the retry check, so a task matching
			// both gets the delete label.
			if (RPPDTaskTools.isNeedDeleteDTask(taskInfo))
				actionButton.setText("\u5220\u9664");
			else if (RPPDTaskTools.isNeedRetryDTask(taskInfo))
				actionButton.setText("\u91cd\u4e0b");
			else
				actionButton.setText("\u7ee7\u7eed");
			break;
		default:
			break;
		}
	}

	protected void showAppDescription() {
		statusView.setTextColor(ColorRes.textParagraph);
		statusView.setText(((PPAppBean) bindBean).createShowContent());
	}

	protected void refreshSpeedText(RPPDTaskInfo taskInfo) {
		// The colour is reset up front; only the downloading branch switches it to buttonBase.
		statusView.setTextColor(ColorRes.textParagraph);
		switch (taskInfo.getState()) {
		case D_STATE_WAITING:
			statusView.setText("\u7b49\u5f85\u4e0b\u8f7d");
			break;
		case D_STATE_DOWNLOADING:
			statusView.setTextColor(ColorRes.buttonBase);
			// Checks run in order: network unavailable, an active retry count, zero speed, a ratio
			// of exactly 1, and otherwise a split speed figure.
			if (!PPNetWorkReceiver.isAvailable())
				statusView.setText("\u5c1d\u8bd5\u8fde\u63a5\u4e2d");
			else if (taskInfo.getCurRetryCnt() > 0)
				statusView.setText(String.format("\u7b2c%1$d\u6b21\u91cd\u8bd5", Integer.valueOf(taskInfo.getCurRetryCnt())));
			else if (taskInfo.getSpeedValue() == 0L)
				statusView.setText(taskInfo.getRatio() == 1.0F ? "\u7b49\u5f85\u4e0b\u8f7d" : "\u9ad8\u901f\u5f15\u64ce\u52a0\u901f\u4e2d");
			else if (taskInfo.getRatio() == 1.0F)
				statusView.setText(String.format("%1$s/s", taskInfo.getSpeed()));
			else {
				// The speed is split by ratio. For example, 1,000,000 B/s with ratio 0.25 gives
				// 250,000 for the first figure and 750,000 for the second, shown as
				// "first+second/s". The first uses the short formatter and the second the full
				// one.
				String normal = Formatter.formatShortFileSize(getContext(), (long) (taskInfo.getSpeedValue() * taskInfo.getRatio()));
				String highSpeed = Formatter.formatFileSize(getContext(), (long) (taskInfo.getSpeedValue() * (1.0F - taskInfo.getRatio())));

				String normalAndHighSpeed = String.format("%1$s+%2$s/s", normal, highSpeed);
				SpannableStringBuilder style = new SpannableStringBuilder(normalAndHighSpeed);
				// The span covers only the first figure, from 0 to normal.length(); the rest keeps
				// the buttonBase colour set above.
				style.setSpan(new ForegroundColorSpan(ColorRes.textParagraph), 0, normal.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				statusView.setText(style);
			}
			break;
		case D_STATE_STOP:
			statusView.setText("\u5df2\u6682\u505c");
			break;
		case D_STATE_COMPLETED:
			showAppDescription();
			break;
		case D_STATE_ERROR:
			statusView.setText(DownloadErrors.getErrorTitle(taskInfo.getErrCode()));
			break;
		default:
			break;
		}
	}

	protected void refreshSizeView(RPPDTaskInfo taskInfo) {
		// Hidden for tasks that need a delete or retry and for completed ones. A negative file
		// size shows the current size over a fixed label, and zero shows a fixed label. A positive
		// size leaves the text that onProgressChanged last wrote.
		if (RPPDTaskTools.isNeedDeleteDTask(taskInfo) || RPPDTaskTools.isNeedRetryDTask(taskInfo))
			hideSizeView();
		else if (taskInfo.isCompleted())
			hideSizeView();
		else {
			String curSize = Formatter.formatFileSize(getContext(), taskInfo.getDSize());
			if (taskInfo.getFileSize() < 0)
				progressTextView.setText(curSize + "/" + "\u672a\u77e5");
			else if (taskInfo.getFileSize() == 0)
				progressTextView.setText("\u7b49\u5f85\u83b7\u53d6");
			progressTextView.setVisibility(View.VISIBLE);
		}
	}

	protected void hideSizeView() {
		progressTextView.setVisibility(View.GONE);
	}

	protected void refreshProgressView(RPPDTaskInfo taskInfo) {
		if (RPPDTaskTools.isNeedDeleteDTask(taskInfo) || RPPDTaskTools.isNeedRetryDTask(taskInfo))
			hideProgress();
		else if (taskInfo.isCompleted())
			hideProgress();
		else {
			// Stops any running progress animation before the bar is made visible again.
			progressView.clearAnimation();
			progressView.setVisibility(View.VISIBLE);
		}
	}

	protected void hideProgress() {
		// Resetting to 0 means a later show starts from an empty bar instead of the previous
		// item's progress.
		progressView.setProgress(0.0F);
		progressView.clearAnimation();
		progressView.setVisibility(View.GONE);
	}

	@Override
	public void onProgressChanged(ProgressTextView progressText, float newProgress) {
		// The int cast truncates, so 100.4 gives "100%", while 99.96 gives "100.0%" through
		// DecimalFormat rounding. 45.67 gives "45.7%".
		String newPercent = (int) newProgress == 100 ? "100%" : new DecimalFormat("0.0").format(newProgress) + "%";
		progressTextView.setText(newPercent);
	}

	protected ProgressTextView getProgressView() {
		return progressView;
	}

	public void setFragment(ListContext fragment) {
		this.fragment = fragment;
	}

	/**
	 * Dereferences fragment without a check, so it needs setFragment to have been called. A null
	 * or empty target falls back to the name of resState. Position is left unset when
	 * listItemPostion is -1.
	 */
	protected final void reportClick(String clickTarget) {
		PPClickLog log = new PPClickLog();

		if (bindBean.listItemPostion != -1) {
			log.position = "" + bindBean.listItemPostion;// 条目在列表中的位置
		}

		log.page = fragment.getPageName().toString();
		log.module = fragment.getModuleName().toString();
		log.searchKeyword = fragment.getSearchKeyword().toString();

		log.clickTarget = TextUtils.isEmpty(clickTarget) ? StatTagNames.toStateName(resState) : clickTarget;

		// For the "up" target, action becomes "1" or "0" depending on whether an incremental
		// update exists. It is left unset when the app has no pending update.
		if ("up".equals(log.clickTarget)) {
			PPUpdateAppBean update = getBindUpdateBean();
			if (update != null)
				log.action = update.hasIncrementalUpdate ? "1" : "0";
		}

		fillClickLog(log);

		StatLogger.logEvent(log);
	}
	
	protected void fillClickLog(PPClickLog log) {
		log.resType = StatTagNames.toCategoryName(getBindResType());
		log.resId = "" + getBindResId();
		log.resName = getBindResName();
		// The long unique id is cast to int, so ids beyond the int range keep only their low 32
		// bits.
		log.packId = "" + (int) getBindUniqueId();
		// frameTrac is filled only for the "down" and "up" targets and only when the bean is a
		// remote resource bean.
		if (("down".equals(log.clickTarget) || "up".equals(log.clickTarget))
				&& bindBean instanceof PPBaseRemoteResBean) 
			log.frameTrac = fragment.getFrameTrac(bindBean); // 保持数据统计点信息
	}

	/**
	 * Does nothing without a fragment, so any dialog this class requests is not shown then. It
	 * adds resState and always passes actionButton as the source view.
	 */
	protected final void notifyFragmentWithState(Bundle args) {
		if (fragment != null) {
			if (args == null)
				args = new Bundle();

			args.putInt("key_res_state", resState);
			fragment.getClickHandler().onViewClick(actionButton, args);
		}
	}
	
	protected final void notifyResourceInfo(int resType, int resId, long pkgId) {
		if (fragment != null) {
			Bundle args = new Bundle();
			args.putBoolean("key_need_download_anim", shouldShowDownloadAnim());
			args.putInt("resourceType", resType);
			args.putLong("key_unique_id", pkgId);
			// App-specific extras are added only when resId is not -1 and resType is 0, 1 or 8.
			if (resId != -1 && (resType == 0 || resType == 1 || resType == 8)) {
				args.putInt("appId", resId);
				
				args.putInt("key_res_state", resState);
				args.putString("packageName", getBindPackageName());
				args.putString("key_res_name", getBindResName());
				args.putInt("key_item_type", bindBean.listItemType);
				
				PPLocalAppBean appBean = LocalAppManager.getInstance().getLocalApp(getBindPackageName());
				// True only when the installed app needs an update whose unique id equals pkgId.
				args.putBoolean("isUpdate", appBean != null && appBean.needUpdate() && appBean.getUpdateBean().uniqueId == pkgId);
			}
			fragment.getClickHandler().onViewClick(actionButton, args);
		}
	}

	protected boolean shouldShowDownloadAnim() {
		return true;
	}

	protected final void notifyFragmentView(View view, Bundle args) {
		if (fragment != null) {
			fragment.getClickHandler().onViewClick(view, args);
		}
	}

	protected final void notifyFragmentLongClick(View view, Bundle args) {
		if (fragment != null) {
			fragment.getClickHandler().onViewLongClick(view, args);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Re-registers a bean that was unbound on detach, so a reattached item gets monitor
		// callbacks again.
		if (!isBound && bindBean != null)
			bind(bindBean);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Stops monitor callbacks while off-screen; bindBean is kept so reattaching can rebind it.
		unbind();
	}

	@Override
	public final boolean onLongClick(View v) {
		Bundle args = new Bundle();
		if (!handleLongClick(v, args))
			notifyFragmentLongClick(v, args);
		// Always returns false, so the long press is never reported as consumed.
		return false;
	}

	protected boolean handleLongClick(View v, Bundle args) {
		return false;
	}

	@Override
	public final void onClick(View v) {
		// Only actionButton dispatches on resState. Unmatched states and clicks on other views go
		// to handleOtherClick.
		if (v == actionButton) {
			switch (resState) { // handle resState
			case -1:
				onIdleClick();
				break;
			// A waiting task is paused through the same path as a downloading one.
			case D_STATE_WAITING:
				pauseDownload();
				break;
			case D_STATE_DOWNLOADING:
				onPauseClick();
				break;
			case D_STATE_STOP:
				onContinueClick();
				break;
			case D_STATE_COMPLETED:
				onNoActionClick();
				break;
			case D_STATE_ERROR:
				onErrorRetryClick();
				break;
			case 100:
				onDisabledClick();
				break;
			case 102:
				startDownload();
				break;
			case 103:
				onResumeDownloadClick();
				break;
			case 104:
				onRestartDownloadClick();
				break;
			case 105:
				onNoChangeClick();
				break;
			case 106:
				openApp();
				break;
			case 107:
				installApk();
				break;
			case 108:
				uninstallPirateVersion();
				break;
			case 109:
				installHistoricalVersion();
				break;
			// State 110 does nothing on click.
			case 110:
				break;
			case 111:
				installLocalApk();
				break;
			case 116:
				onNotExistClick();
				break;
			case 117:
				onUninstallPirateClick();
				break;
			case 130:
				clearPendingTasks();
				break;
			case 131:
				onCancelClick();
				break;
			case 139:
				onPreparingClick();
				break;
			case 140:
				onUninstallClick();
				break;
			case 141:
				uninstallApp();
				break;
			case 149:
				onUnknownClick();
				break;
			default:
				handleOtherClick(v);
				break;
			}
		} else {
			handleOtherClick(v);
		}
	}

	private void handleOtherClick(View v) {
		Bundle args = new Bundle();
		// A subclass returns true to consume the click; otherwise the bundle, possibly filled by
		// it, goes to the fragment.
		if (!handleClickExtra(v, args)) {
			notifyFragmentView(v, args);
		}
	}

	protected boolean handleClickExtra(View v, Bundle args) {
		return false;
	}

	protected void onIdleClick() {

	}

	private void onUnknownClick() {
	}

	protected void onUninstallClick() {
		uninstallApp();
	}

	protected void uninstallApp() {
		LocalAppManager.getInstance().removeTask(getBindPackageName());
	}

	protected void onCancelClick() {
	}

	protected void clearPendingTasks() {
		PendingTaskQueue.getInstance().clear();
	}

	protected void installLocalApk() {
		final RPPDTaskInfo dTaskInfo = getDTaskInfo();
		// A missing task returns silently; a missing file also returns, after checkFileExists
		// shows the redownload dialog.
		if (dTaskInfo == null || !checkFileExists(dTaskInfo.getLocalPath())) {
			return;
		}
		// 剩余空间不足文件大小两倍时先提示用户
		long[] storageSpace = StorageUtils.getStorageSpaceInfo(Environment.getExternalStorageDirectory().getAbsolutePath());
		// The first storage value is compared with twice the file size. A 300 MB file needs more
		// than 600 MB, or the dialog is shown, and its positive button queues the same task as the
		// code below.
		if (storageSpace[0] <= dTaskInfo.getFileSize() * 2L) {
			showUnzipDialog(dTaskInfo);
			return;
		}
		LocalAppManager.getInstance().addTask(PackageTask.createTaskWithFile(
				dTaskInfo.getUniqueId(), 
				dTaskInfo.getPackageName(),
				dTaskInfo.getShowName(), 
				dTaskInfo.getVersionName(), 
				dTaskInfo.getVersionCode(),
				dTaskInfo.getLocalPath(),
				true));
	}

	protected void onDisabledClick() {

	}

	protected void onNoChangeClick() {

	}

	protected void onNotExistClick() {

	}

	protected void onPreparingClick() {

	}

	// 打开
	protected void openApp() {
		DownloadTaskUtil.launchApp(getContext(), getBindPackageName());
		reportClick(null);
	}

	// 下载
	protected void startDownload() {
		// The click is reported and the fragment notified before any task exists.
		reportClick(null);

		notifyResourceInfo(getBindResType(), getBindResId(), getBindUniqueId());
		
		RPPDTaskInfo dTaskInfo = getDTaskInfo();
		// An existing silent task only has its source type changed instead of being recreated. If
		// it has already completed, the method returns before the network checks.
		if (dTaskInfo != null && dTaskInfo.isSilentTask()) {
			RPPDServiceManager.getInstance().changeDTaskSourceType(getBindUniqueId(), D_SOURCE_TYPE_PP);
			if (dTaskInfo.isCompleted()) {
				return;
			}
		} else {
			dTaskInfo = createDownloadTaskInfo();
			RPPDServiceManager.getInstance().createDTask(dTaskInfo);
		}

		// With no connection a toast is shown. With the wifi-only setting and a mobile connection,
		// the resume dialog asks before starting.
		if (!NetworkUtils.isConnected(getContext())) {
			Toaster.show("\u5f53\u524d\u6ca1\u6709\u53ef\u7528\u7f51\u7edc\u8fde\u63a5\uff0c\u4efb\u52a1\u5df2\u6682\u505c");
		} else if (RPPSharedPref.getInstance(getContext()).isWifiOnly()) {
			if (NetworkUtils.isMobileConnected(getContext()))
				showResumeDialog(dTaskInfo);
		}
	}

	protected void onResumeDownloadClick() {
		startDownload();
	}

	protected void onRestartDownloadClick() {
		startDownload();
	}

	// 安装
	protected void installApk() {
		RPPDTaskInfo dTaskInfo = getDTaskInfo();
		if (dTaskInfo == null)
			return;
		String localPath = dTaskInfo.getRealLocalApkPath();
		// On failure checkFileIntegrity has already shown a redownload dialog, so the method just
		// returns.
		if (!checkFileIntegrity(localPath))
			return;

		// External tasks are queued with id 0 rather than their unique id.
		long taskId = dTaskInfo.isExternalDTask() ? 0 : dTaskInfo.getUniqueId();
		LocalAppManager.getInstance().addTask(
				PackageTask.createFullTask(taskId, dTaskInfo.getPackageName(), dTaskInfo.getShowName(),
						dTaskInfo.getRealLocalApkPath(), dTaskInfo.getVersionName(), dTaskInfo.getVersionCode(),
						dTaskInfo.getDUrl(), dTaskInfo.getResId(), dTaskInfo.getResType()));
	}

	protected void uninstallPirateVersion() {
		RPPDTaskInfo dTaskInfo = getDTaskInfo();
		if (dTaskInfo == null)
			return;
		String localPath = dTaskInfo.getRealLocalApkPath();
		if (!checkFileIntegrity(localPath))
			return;

		PPLocalAppBean localAppBean = LocalAppManager.getInstance().getLocalApp(getBindPackageName());
		if (localAppBean != null && localAppBean.needUpdate()) {
			PPUpdateAppBean update = localAppBean.getUpdateBean();
			// The confirm dialog appears only when the local app has a pending update with
			// detectFlag 1; in every other case the file is installed directly.
			if (update.detectFlag == 1) {
				showConfirmDialog(update.uniqueId, dTaskInfo.getRealLocalApkPath(), "\u5b89\u88c5\u6b63\u7248\u5e94\u7528\u524d\u9700\u8981\u5378\u8f7d\u6389\u76d7\u7248\u5e94\u7528");
				return;
			}
		}
		installApk();
	}

	protected void installHistoricalVersion() {
		// If the package is not installed, it installs straight away. If it is installed and a
		// task exists, a confirm dialog runs first. With no task, installApk returns without doing
		// anything.
		if (!PackageUtils.isPackageInstalled(getContext(), getBindPackageName()))
			installApk();
		else {
			RPPDTaskInfo apk = getDTaskInfo();
			if (apk != null)
				showConfirmDialog(apk.getUniqueId(), apk.getRealLocalApkPath(), "\u5b89\u88c5\u5386\u53f2\u7248\u672c\u9700\u8981\u5378\u8f7d\u6389\u5f53\u524d\u7248\u672c");
			else
				installApk();
		}
	}

	protected void onUninstallPirateClick() {
		uninstallPirateVersion();
	}

	protected void pauseDownload() {
		reportClick(null);
		// 不支持断点续传的任务暂停前需要确认
		if (getDTaskInfo().isNotBpSupport()) {
			Bundle args = new Bundle();
			args.putInt("key_dialog_id", 18);
			args.putString("key_dialog_btn_ok_message", "\u6682\u505c");
			args.putSerializable("key_dialog_callback", new DialogCallback() {
				@Override
				public void onPositiveClick(Dialog dialog, Bundle arguments) {
					RPPDServiceManager.getInstance().stopDTask(getBindUniqueId());
					dialog.dismiss();
				}

				@Override
				public void onNegativeClick(Dialog dialog, Bundle arguments) {
					dialog.dismiss();
				}
			});
			notifyFragmentWithState(args);
		} else
			RPPDServiceManager.getInstance().stopDTask(getBindUniqueId());
	}

	// 暂停
	protected void onPauseClick() {
		pauseDownload();
	}

	// 继续
	protected void onContinueClick() {
		final RPPDTaskInfo dTaskInfo = getDTaskInfo();
		if (dTaskInfo == null)
			return;
		// The order matters: delete, then retry with a fresh task built from the bean, then a
		// plain continue. Each path reports a different click target.
		if (RPPDTaskTools.isNeedDeleteDTask(dTaskInfo)) {
			deleteDownloadTask();
			reportClick("delete");
		} else if (RPPDTaskTools.isNeedRetryDTask(dTaskInfo)) {
			RPPDTaskInfo taskInfo = createDownloadTaskInfo();
			RPPDServiceManager.getInstance().restartNewDTask(taskInfo);
			reportClick("down_again");
		} else {
			reportClick(null);
			// A lost temp file offers a full redownload instead of resuming.
			if(dTaskInfo.isDTmpFileLost()){//临时文件被清掉了
				
				showRedownloadDialog("\u8be5\u4e0b\u8f7d\u6587\u4ef6\u5df2\u4e22\u5931,\u9700\u8981\u91cd\u65b0\u4e0b\u8f7d\u5417?");
			}
			else{
				
				int checkNetworkState = RPPDTaskTools.checkNetworkState(dTaskInfo);
				// On a mobile network the resume dialog is shown; with no network a toast is
				// shown; any other result continues.
				if (checkNetworkState == RPPDErrTag.D_ERR_2G3G_NETWORK) {
					showResumeDialog(dTaskInfo);
				} else if (checkNetworkState == RPPDErrTag.D_ERR_NO_NETWORK) {
					Toaster.show(DownloadErrors.getErrorMessage(checkNetworkState));
				} else {
					// A patch-update task whose package is no longer installed is rebuilt from
					// getOriginalURL and restarted as a new task.
					if (dTaskInfo.isPatchUpdate() && LocalAppManager.getInstance().getLocalApp(dTaskInfo.getPackageName()) == null) {
						Toaster.show(String.format("%1$s\u5df2\u88ab\u5378\u8f7d\uff0c\u4e3a\u60a8\u91cd\u4e0b\u5b89\u88c5\u5305", dTaskInfo.getShowName()));
						RPPDTaskInfo taskInfo = RPPDTaskTools.createPPDTaskInfo(dTaskInfo.getUniqueId(), dTaskInfo.getOriginalURL(), dTaskInfo.getIconUrl(),
								dTaskInfo.getShowName(), dTaskInfo.getResType(), dTaskInfo.getResId(), dTaskInfo.getVersionName(), dTaskInfo.getVersionCode(), dTaskInfo.getPackageName());
						RPPDServiceManager.getInstance().restartNewDTask(taskInfo);
					} else if(dTaskInfo.isDTmpFileLost()){//临时文件被清掉了
						
						showRedownloadDialog("\u8be5\u4e0b\u8f7d\u6587\u4ef6\u5df2\u4e22\u5931,\u9700\u8981\u91cd\u65b0\u4e0b\u8f7d\u5417?");
					}
					else
						RPPDServiceManager.getInstance().startDTask(getBindUniqueId());
				}
			}
		}
	}

	protected void onErrorRetryClick() {
		onContinueClick();
	}

	protected void onNoActionClick() {

	}

	@Override
	public void onStateChanged(long taskId, int pkgState) {
		// Both the view and the button are re-enabled and the task views reset before the new
		// label, so a state never inherits the disabled button or progress of the previous one.
		this.resState = pkgState;
		
		setEnabled(true);
		actionButton.setEnabled(true);
		
		resetTaskViews();

		switch (pkgState) {
		case -1:
			showDefaultLabel();
			break;
		case 100:
			disableButton();
			break;
		case 102:
			showDownloadLabel();
			break;
		case 103:
			showUpdateLabel();
			break;
		case 104:
			// States 104 and 109 call this method again with 106, so they render as 106 and leave
			// resState at 106.
			onRestartState();
			break;
		case 105:
			onNoStateChange();
			break;
		case 106:
			showOpenLabel();
			break;
		case 107:
			showInstallLabel();
			break;
		case 108:
			showInstallLabelDisabled();
			break;
		case 109:
			onRetryState();
			break;
		case 110:
			showInstallPending();
			break;
		case 111:
			showUnzipLabel();
			break;
		case 116:
			showNotExist();
			break;
		case 117:
			showInstallLabelFinal();
			break;
		case 130:
			// Codes 130 to 149 draw differently depending on whether the queued install task
			// matches the bound version.
			updateUnzipState(isInstalledVersionMatch());
			break;
		case 131:
			updateInstallingState(isInstalledVersionMatch());
			break;
		case 139:
			updatePreparingState(isInstalledVersionMatch());
			break;
		case 140:
			updateRetryWaitState(isInstalledVersionMatch());
			break;
		case 141:
			updateWaitingState(isInstalledVersionMatch());
			break;
		case 149:
			updateDeleteState(isInstalledVersionMatch());
			break;
		default:
			break;
		}
	}

	protected void resetTaskViews() {
		refreshTaskViews(null);
	}

	protected void showDefaultLabel() {
		showOpenLabel();
	}

	/**
	 * Same effect as lockButton; the two are kept as separate hooks subclasses may override
	 * independently.
	 */
	protected void disableButton() {
		actionButton.setEnabled(false);
	}

	protected void lockButton() {
		actionButton.setEnabled(false);
	}

	protected void showDownloadLabel() {
		actionButton.setText("\u4e0b\u8f7d");
	}

	protected void showUpdateLabel() {
		actionButton.setText("\u66f4\u65b0");
	}

	protected void deleteDownloadTask() {
		RPPDServiceManager.getInstance().deleteDTask(getBindUniqueId(), true);
	}

	protected void onRestartState() {
		onStateChanged(getBindUniqueId(), 106);
	}

	protected void onNoStateChange() {

	}

	protected void showOpenLabel() {
		actionButton.setText("\u6253\u5f00");
	}

	protected void showInstallLabel() {
		actionButton.setText("\u5b89\u88c5");
	}

	protected void showInstallLabelDisabled() {
		actionButton.setText("\u5b89\u88c5");
	}

	protected void onRetryState() {
		onStateChanged(getBindUniqueId(), 106);
	}

	protected void showInstallPending() {
		actionButton.setText("\u5b89\u88c5");
	}

	protected void showUnzipLabel() {
		actionButton.setText("\u89e3\u538b");
	}

	protected void showNotExist() {
		disableButton();
		actionButton.setText("\u4e0d\u5b58\u5728");
	}

	protected void showInstallLabelFinal() {
		actionButton.setText("\u5b89\u88c5");
	}

	/**
	 * A match shows a fixed label and locks the button; otherwise the button is only disabled and
	 * keeps its previous text.
	 */
	protected void updateUnzipState(boolean versionMatch) {
		if (versionMatch) {
			statusView.setTextColor(ColorRes.textParagraph);
			actionButton.setText("\u89e3\u538b\u4e2d");
			lockButton();
		} else
			disableButton();
	}

	protected void updateInstallingState(boolean versionMatch) {
		// The button is locked in every case. The text depends on the version match and then on
		// whether a download task exists.
		lockButton();
		if (versionMatch)
			actionButton.setText("\u5b89\u88c5\u4e2d");
		else if (getDTaskInfo() == null)
			actionButton.setText("\u4e0b\u8f7d");
		else
			actionButton.setText("\u5b89\u88c5");
	}

	protected void updatePreparingState(boolean versionMatch) {
		lockButton();
		if (versionMatch)
			actionButton.setText("\u51c6\u5907\u4e2d");
		else
			actionButton.setText("\u5b89\u88c5");
	}

	protected void updateWaitingState(boolean versionMatch) {
		// A match keeps the button enabled with a fixed label; otherwise the button shows the
		// install label and is disabled.
		if (versionMatch)
			actionButton.setText("\u7b49\u5f85\u4e2d");
		else {
			actionButton.setText("\u5b89\u88c5");
			disableButton();
		}
	}

	protected void updateRetryWaitState(boolean versionMatch) {
		updateWaitingState(versionMatch);
	}

	protected void updateDeleteState(boolean versionMatch) {
		updateWaitingState(versionMatch);
	}

	@Override
	public final void onTaskChanged(RPPDTaskInfo taskInfo) {
		// resState takes the raw download state. Unlike onStateChanged, the views are not reset
		// first, and states outside the five listed leave them unchanged.
		this.resState = taskInfo.getState();
		
		setEnabled(true);
		actionButton.setEnabled(true);
		
		switch (taskInfo.getState()) {
		case D_STATE_WAITING:
			onWaitingInfo(taskInfo);
			break;
		case D_STATE_DOWNLOADING:
			onDownloadingInfo(taskInfo);
			break;
		case D_STATE_STOP:
			onPausedInfo(taskInfo);
			break;
		case D_STATE_COMPLETED:
			onCompletedInfo(taskInfo);
			break;
		case D_STATE_ERROR:
			onErrorInfo(taskInfo);
			break;
		default:
			break;
		}
	}

	protected final void onWaitingInfo(RPPDTaskInfo taskInfo) {
		refreshTaskViews(taskInfo);
	}

	protected final void onDownloadingInfo(RPPDTaskInfo taskInfo) {
		refreshTaskViews(taskInfo);
	}

	protected final void onPausedInfo(RPPDTaskInfo taskInfo) {
		refreshTaskViews(taskInfo);
	}

	protected final void onErrorInfo(RPPDTaskInfo taskInfo) {
		refreshTaskViews(taskInfo);
	}

	protected void onCompletedInfo(RPPDTaskInfo taskInfo) {
		refreshTaskViews(taskInfo);
	}

	@Override
	public void setTag(Object key) {
		// 忽略传入的值，总是存储bindBean
		super.setTag(bindBean);
		actionButton.setTag(iconView);
	}

	@Override
	public void onSizeChanged(RPPDTaskInfo taskInfo, float oldProgress, float newProgress) {
		int intPercent = (int) newProgress;
		// The int cast picks the duration. For example, 100.0 animates in 250 ms, and 99.9 becomes
		// 99 and takes 1000 ms.
		int duration = intPercent == 100 ? 250 : 1000;

		ProgressTextView progressView = getProgressView();
		// The ratio is passed first, so the animation below draws with the current split.
		progressView.setRandomRatio(taskInfo.getRatio());
		progressView.setProgressAnimated(oldProgress, newProgress, duration);

		refreshSpeedText(taskInfo);
		refreshSizeView(taskInfo);
	}

	@Override
	public void onCodeChanged(long dTaskId, int percent) {
		// Overwrites the status line with the percent, replacing any speed text until the next
		// refresh.
		statusView.setText("\u89e3\u538b\u4e2d  " + percent + "%");
	}

	@Override
	public void onStatusChanged(int status) {
		// Forwards the status as a state with task id -1.
		onStateChanged(-1L, status);
	}

	// 用于显示正在解压中、正在安装中、正在等待中等状态标签
	protected boolean isInstalledVersionMatch() {
		PackageTask task = LocalAppManager.getInstance().getTask(getBindPackageName());
		// True only when an install task exists for the package with the same version code, and
		// its version name is empty or equal to the bean's. For example, code 12 with "" matches
		// bean 12/"1.2", but 12/"1.1" does not.
		return task != null && task.versionCode == getBindVersionCode() ?
			(TextUtils.isEmpty(task.versionName) ? true : task.versionName.equals(getBindVersionName())): false;
	}

	protected final PPUpdateAppBean getBindUpdateBean() {
		PPLocalAppBean appBean = LocalAppManager.getInstance().getLocalApp(getBindPackageName());
		// Returns null unless the installed app reports that it needs an update.
		return appBean == null || !appBean.needUpdate() ? null : appBean.getUpdateBean();
	}

	protected void showConfirmDialog(final long taskId, final String path, final String message) {
		Bundle args = new Bundle();
		args.putInt("key_dialog_id", 9);
		args.putString("key_dialog_message", message);
		args.putSerializable("key_dialog_callback", new DialogCallback() {
			@Override
			public void onPositiveClick(Dialog dialog, Bundle arguments) {
				dialog.dismiss();
				// The dialog is dismissed before the install is queued.
				installDownloadedApk(taskId, path);
			}

			@Override
			public void onNegativeClick(Dialog dialog, Bundle arguments) {
				dialog.dismiss();
			}
		});
		notifyFragmentWithState(args);
	}

	protected RPPDTaskInfo getDTaskInfo() {
		// Returns whatever the manager holds for the bound unique id; callers treat null as
		// meaning no task.
		return RPPDTaskInfoManager.getInstance().getDTaskInfoByUniqueId(getBindUniqueId());
	}

	protected RPPDTaskInfo createDownloadTaskInfo() {
		PPAppBean appBean = (PPAppBean) bindBean;
		RPPDTaskInfo taskInfo = DownloadErrors.createTaskInfo(appBean);
		// Feedback is attached only when setIsNeedActionFeedback(true) was called before the task
		// is created.
		if (needActionFeedback && bindBean instanceof PPAppBean) {
			taskInfo.setActionFeedback(appBean.curl, appBean.dfUrl, appBean.iurl, appBean.feedbackParameter);
		}
		return taskInfo;
	}

	protected void installDownloadedApk(long taskId, String path) {
		if (checkFileIntegrity(path)) {
			RPPDTaskInfo dTaskInfo = getDTaskInfo();
			// The queued task's fields come from the bound task info looked up again here, not
			// from the taskId argument.
			LocalAppManager.getInstance().addTask(PackageTask.createLinkedTask(dTaskInfo.getUniqueId(), dTaskInfo.getPackageName(),
					dTaskInfo.getShowName(), dTaskInfo.getRealLocalApkPath(), dTaskInfo.getVersionName(), dTaskInfo.getVersionCode(),
					dTaskInfo.getDUrl(), dTaskInfo.getResId(), dTaskInfo.getResType()));
		}
	}

	protected final boolean checkFileExists(String path) {
		// Shows the redownload dialog as a side effect, so callers only need to return on false.
		if (!FileUtils.exists(path)) {
			showRedownloadDialog("\u8be5\u4e0b\u8f7d\u6587\u4ef6\u5df2\u4e22\u5931,\u9700\u8981\u91cd\u65b0\u4e0b\u8f7d\u5417?");
			return false;
		}
		return true;
	}

	protected final boolean checkFileIntegrity(String path) {
		// Existence is checked first, then archive validity; each failure shows its own dialog.
		if (checkFileExists(path)) {
			if (!PackageUtils.isArchiveValid(getContext(), path)) {
				showRedownloadDialog("\u7f51\u7edc\u6570\u636e\u5f02\u5e38,\u4e0b\u8f7d\u8d44\u6e90\u5df2\u635f\u574f,\u9700\u8981\u91cd\u65b0\u4e0b\u8f7d\u5417?");
				return false;
			}
			return true;
		}
		return false;
	}

	private void showRedownloadDialog(String message) {
		Bundle args = new Bundle();
		args.putInt("key_dialog_id", 9);
		args.putString("key_dialog_btn_ok_message", "\u91cd\u4e0b");
		args.putString("key_dialog_message", message);
		args.putSerializable("key_dialog_callback", new DialogCallback() {
			@Override
			public void onPositiveClick(Dialog dialog, Bundle arguments) {
				// The positive button replaces the task with a fresh one, notifies the fragment,
				// reports the click, and then repeats the network checks from startDownload.
				RPPDTaskInfo taskInfo = createDownloadTaskInfo();
				RPPDServiceManager.getInstance().restartNewDTask(taskInfo);
				notifyResourceInfo(getBindResType(), getBindResId(), getBindUniqueId());
				reportClick("down_again");
				if (!NetworkUtils.isConnected(getContext())) {
					Toaster.show("\u5f53\u524d\u6ca1\u6709\u53ef\u7528\u7f51\u7edc\u8fde\u63a5\uff0c\u4efb\u52a1\u5df2\u6682\u505c");
				} else if (RPPSharedPref.getInstance(getContext()).isWifiOnly()) {
					if (NetworkUtils.isMobileConnected(getContext()))
						showResumeDialog(createDownloadTaskInfo());
				}
				dialog.dismiss();
			}

			@Override
			public void onNegativeClick(Dialog dialog, Bundle arguments) {
				dialog.dismiss();
			}
		});
		notifyFragmentWithState(args);
	}

	private void showResumeDialog(final RPPDTaskInfo info) {
		Bundle args = new Bundle();
		args.putInt("key_dialog_id", 17);
		args.putSerializable("key_dialog_callback", new DialogCallback() {
			@Override
			public void onPositiveClick(Dialog dialog, Bundle arguments) {
				// A lost temp file opens the redownload dialog without dismissing this one;
				// otherwise the task starts and the dialog closes.
				if(info.isDTmpFileLost()){//临时文件被清掉了
					
					showRedownloadDialog("\u8be5\u4e0b\u8f7d\u6587\u4ef6\u5df2\u4e22\u5931,\u9700\u8981\u91cd\u65b0\u4e0b\u8f7d\u5417?");
				}
				else{
					
					RPPDServiceManager.getInstance().startDTask(info.getUniqueId());
					dialog.dismiss();
				}
			}

			@Override
			public void onNegativeClick(Dialog dialog, Bundle arguments) {
				dialog.dismiss();
			}
		});
		notifyFragmentWithState(args);
	}

	protected void showUnzipDialog(final RPPDTaskInfo info) {
		Bundle args = new Bundle();
		args.putInt("key_dialog_id", 9);
		args.putString("key_dialog_message", "\u4e3a\u786e\u4fdd\u89e3\u538b\u6210\u529f\n\u5efa\u8bae\u53ca\u65f6\u6e05\u7406\u624b\u673a\u5185\u5b58");
		args.putString("key_dialog_btn_ok_message", "\u70b9\u51fb\u7ee7\u7eed");
		args.putString("key_dialog_btn_cancel_message", "\u6211\u77e5\u9053\u4e86");
		args.putSerializable("key_dialog_callback", new DialogCallback() {
			@Override
			public void onPositiveClick(Dialog dialog, Bundle arguments) {
				// Queues the same file task that installLocalApk would queue once the space check
				// passes.
				LocalAppManager.getInstance().addTask(PackageTask.createTaskWithFile(
						info.getUniqueId(),
						info.getPackageName(), 
						info.getShowName(), 
						info.getVersionName(),
						info.getVersionCode(),
						info.getLocalPath(),
						true));
				dialog.dismiss();
			}

			@Override
			public void onNegativeClick(Dialog dialog, Bundle arguments) {
				dialog.dismiss();
			}
		});
		notifyFragmentWithState(args);
	}

	/**
	 * Only tasks created after this call are affected; existing tasks keep whatever feedback they
	 * were given.
	 */
	public void setIsNeedActionFeedback(boolean needActionFeedback) {
		this.needActionFeedback = needActionFeedback;
	}

}
