/*
 * Keeps a single registry of tracked tasks, keyed by a long id, each with its own listeners, and
 * pushes each task's resolved status to them whenever the download manager, the local-app manager
 * or the install manager reports a change. Incoming events go to notifyPackageChanged or the
 * private onTaskChanged(TaskEntry). These call resolveState, which yields either an unfinished
 * download info object or an integer from computeStatus, computeLocalStatus and getPackageStatus;
 * dispatchState then forwards that value. taskCache and packageTasks index the same entries by id
 * and by package name. registerTask adds an entry to both, and unregisterTask removes it from both
 * once the entry has no listeners left.
 */
package com.pp.sdk.task;

import android.text.TextUtils;

import com.pp.sdk.bean.PPLocalAppBean;
import com.pp.sdk.bean.PPUpdateAppBean;
import com.pp.sdk.downloader.info.RPPDTaskInfo;
import com.pp.sdk.downloader.listeners.RPPOnDTaskChangedListener;
import com.pp.sdk.downloader.listeners.RPPOnDTaskListener;
import com.pp.sdk.downloader.manager.RPPDTaskInfoManager;
import com.pp.sdk.downloader.tag.RPPDResTypeTag;
import com.pp.sdk.downloader.tag.RPPDStateTag;
import com.pp.sdk.foundation.collection.LongKeyedMap;
import com.pp.sdk.foundation.install.InstallManager;
import com.pp.sdk.foundation.pm.LocalAppManager;
import com.pp.sdk.foundation.pm.PackageTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>监视应用任务(Task)状态切换<p>
 */
public class AppTaskMonitor implements RPPOnDTaskChangedListener, RPPOnDTaskListener, RPPDTaskInfoManager.OnDRequestCallback,
		RPPDResTypeTag, RPPDStateTag, InstallManager.InstallListener, LocalAppManager.LocalAppsListener, LocalAppManager.TaskListener, LocalAppManager.UpdateAppListener {

	/**
	 * volatile is needed so that the double-checked locking in getInstance never publishes a
	 * partly built instance to another thread.
	 */
	private static volatile AppTaskMonitor instance = null;
	/**
	 * Entries by task id; packageTasks must hold these same objects so unregisterTask can remove
	 * an entry from both maps.
	 */
	private LongKeyedMap<TaskEntry> taskCache = new LongKeyedMap<AppTaskMonitor.TaskEntry>(100);
	private Map<String, List<TaskEntry>> packageTasks = new HashMap<String, List<TaskEntry>>(100);
	/**
	 * Filled by computeLocalStatus with the pending update bean of each task whose installed
	 * package needs an update.
	 */
	private LongKeyedMap<PPUpdateAppBean> updateBeans = new LongKeyedMap<PPUpdateAppBean>(50);
	private Map<String, ArrayList<StatusListener>> packageListeners = new HashMap<String, ArrayList<StatusListener>>(50);
	private LocalAppManager pkgManager = null;
	private RPPDTaskInfoManager taskInfoManager;

	public static AppTaskMonitor getInstance() {
		if (instance == null) {
			synchronized (AppTaskMonitor.class) {
				if (instance == null) {
					instance = new AppTaskMonitor();
				}
			}
		}
		return instance;
	}

	/**
	 * Registers with the three managers and starts the local-app and download-list loads if they
	 * have not already happened. Their replies arrive in onLocalAppsLoaded and
	 * onDTaskInfoListFetched, which re-resolve every cached entry once both sources are ready.
	 */
	private AppTaskMonitor() {
		pkgManager = LocalAppManager.getInstance();
		if (!pkgManager.isLoaded()) {
			pkgManager.queryLocalApps(this);
		}
		pkgManager.addTaskListener(this);
		pkgManager.addUpdateListener(false, this);
		taskInfoManager = RPPDTaskInfoManager.getInstance();
		if (!taskInfoManager.hadDTaskInfoListFetched()) {
			taskInfoManager.requestDTaskInfoList(D_SOURCE_TYPE_ALL, D_STATE_TYPE_ALL, this);
		}
		taskInfoManager.registerWholeDTaskChangedListener(this);
		taskInfoManager.registerDTaskListener(D_SOURCE_TYPE_ALL, this);
		InstallManager.getInstance().addListener(this);
	}

	public interface TaskListener {

		void onStateChanged(long uniqueId, int val);

		/**
		 * 后台下载中
		 */
		void onTaskChanged(RPPDTaskInfo taskInfo);

		/**
		 * 下载大小改变
		 */
		void onSizeChanged(RPPDTaskInfo taskInfo, float oldProgress, float newProgress);

		void onCodeChanged(long uniqueId, int code);
	}

	public interface StatusListener {

		void onStatusChanged(int nStatus);
	}

	/**
	 * Equality uses only taskId, so contains and remove on a package's list match entries by id.
	 */
	private class TaskEntry {

		private long taskId;
		private String packageName;
		/**
		 * 当前Task版本号
		 */
		private int versionCode;
		private int resType;
		private ArrayList<TaskListener> listeners;

		private TaskEntry(long taskId, String packageName, int versionCode, int resType) {
			super();
			this.taskId = taskId;
			this.packageName = packageName;
			this.versionCode = versionCode;
			this.resType = resType;
			listeners = new ArrayList<TaskListener>(10);
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof TaskEntry) {
				return taskId == ((TaskEntry) o).taskId;
			}
			return super.equals(o);
		}
	}

	/**
	 * resolveState returns 100 until local apps are loaded, so cached entries are re-resolved here
	 * only when that load has already finished; otherwise onLocalAppsLoaded does it later.
	 */
	@Override
	public boolean onDTaskInfoListFetched(int nResource, int taskType,
			List<RPPDTaskInfo> dTaskInfoList) {
		if (pkgManager.isLoaded()) {
			for (int i = taskCache.size() - 1; i >= 0; i--) {
				onTaskChanged(taskCache.valueAt(i));
			}
		}
		return false;
	}

	/**
	 * Mirrors onDTaskInfoListFetched: the second of the two loads to finish triggers the refresh
	 * of every cached entry.
	 */
	@Override
	public void onLocalAppsLoaded(List<PPLocalAppBean> localAppInfoList) {
		if (taskInfoManager.hadDTaskInfoListFetched()) {
			for (int i = taskCache.size() - 1; i >= 0; i--) {
				onTaskChanged(taskCache.valueAt(i));
			}
		}
	}

	@Override
	public void onUpdatesChanged(List<PPUpdateAppBean> list) {
		for (int i = list.size() - 1; i >= 0; i--) {
			notifyPackageChanged(list.get(i).packageName);
		}
	}

	@Override
	public void onUpdateRemoved(PPUpdateAppBean bean, boolean bSucceed) {
		if (bSucceed) {
			notifyPackageChanged(bean.packageName);
		}
	}

	/**
	 * Only cached entries whose id equals an update bean's uniqueId are re-resolved.
	 */
	@Override
	public void onUpdateResult(List<PPUpdateAppBean> list, int nResourceID) {
		if (list != null) {
			for (int i = list.size() - 1; i >= 0; i--) {
				PPUpdateAppBean bean = list.get(i);
				TaskEntry task = taskCache.get(bean.uniqueId);
				if (task != null) {
					onTaskChanged(task);
				}
			}
		}
	}

	/**
	 * A package task change refreshes both the per-task listeners and the package-level
	 * StatusListeners for that package.
	 */
	@Override
	public void onTaskChanged(PackageTask task) {
		notifyPackageChanged(task.packageName);
		notifyUpdateListeners(task.packageName);
	}

	@Override
	public boolean onPackageEvent(int index, String packageName, String pkgName) {
		return false;
	}

	/**
	 * Hidden tasks are skipped; the progress change goes only to the listeners of the entry with
	 * the same id.
	 */
	@Override
	public void onDTaskDSizeChanged(RPPDTaskInfo dTaskInfo, float oldDSize, float newDSize) {
		if (dTaskInfo.noNeedShow()) {
			return;
		}
		TaskEntry task = taskCache.get(dTaskInfo.getUniqueId());
		if (task != null) {
			for (int i = task.listeners.size() - 1; i >= 0; i--) {
				task.listeners.get(i).onSizeChanged(dTaskInfo, oldDSize,
						newDSize);
			}
		}
	}

	@Override
	public void onDTaskInfoChanged(RPPDTaskInfo taskInfo) {
	}

	/**
	 * A hidden task still passes this guard when it is wifi-updated, because resolveState can then
	 * report it as complete. Its raw info reaches listeners only when it is visible, and
	 * completion triggers a full status re-resolution.
	 */
	@Override
	public void onDTaskStateChanged(RPPDTaskInfo taskInfo) {
		if (taskInfo.noNeedShow() && !taskInfo.isWifiUpdated()) {
			return;
		}
		TaskEntry task = taskCache.get(taskInfo.getUniqueId());
		if (task != null) {
			if (!taskInfo.noNeedShow()) {
				for (int i = task.listeners.size() - 1; i >= 0; i--) {
					task.listeners.get(i).onTaskChanged(taskInfo);
				}
			}
			if (taskInfo.isCompleted()) {
				onTaskChanged(task);
			}
		}
	}

	@Override
	public boolean onDTaskAdded(RPPDTaskInfo dTaskInfo, int stateType) {
		return true;
	}

	/**
	 * taskCache.get returns null for ids nobody registered; onTaskChanged(TaskEntry) returns early
	 * on null, so those ids are skipped.
	 */
	@Override
	public boolean onDTaskListAdded(List<RPPDTaskInfo> dTaskInfoList, List<RPPDTaskInfo> listReplace) {
		for (int i = 0; i < dTaskInfoList.size(); i++) {
			TaskEntry task = taskCache.get(dTaskInfoList.get(i).getUniqueId());
			onTaskChanged(task);
		}
		return true;
	}

	@Override
	public boolean onDTaskDeleted(RPPDTaskInfo dTaskInfo, int stateType) {
		TaskEntry task = taskCache.get(dTaskInfo.getUniqueId());
		onTaskChanged(task);
		return true;
	}

	@Override
	public boolean onDTaskListDeleted(List<RPPDTaskInfo> dTaskInfoList, int stateType) {
		for (int i = 0; i < dTaskInfoList.size(); i++) {
			onDTaskDeleted(dTaskInfoList.get(i), stateType);
		}
		return true;
	}

	@Override
	public boolean onDTaskCompleted(RPPDTaskInfo dTaskInfo) {
		return false;
	}

	@Override
	public boolean onDTaskErrored(RPPDTaskInfo dTaskInfo) {
		return false;
	}

	@Override
	public boolean onTaskMessage(long taskId, String message) {
		return false;
	}

	/**
	 * Forwards the code unchanged to every listener of the entry with that id.
	 */
	@Override
	public boolean onTaskCodeChanged(long taskId, int code) {
		TaskEntry task = taskCache.get(taskId);
		if (task != null) {
			for (int i = task.listeners.size() - 1; i >= 0; i--) {
				task.listeners.get(i).onCodeChanged(taskId, code);
			}
		}
		return false;
	}

	@Override
	public boolean onTaskResult(long taskId, String result) {
		return false;
	}

	private void notifyPackageChanged(String packageName) {
		List<TaskEntry> tasks = packageTasks.get(packageName);
		if (tasks != null) {
			for (int i = tasks.size() - 1; i >= 0; i--) {
				onTaskChanged(tasks.get(i));
			}
		}
	}

	/**
	 * Resolves the state once and hands the same value to each listener, walking the list
	 * backward.
	 */
	private void onTaskChanged(TaskEntry task) {
		if (task == null) {
			return;
		}
		Object state = resolveState(task);
		for (int i = task.listeners.size() - 1; i >= 0; i--) {
			dispatchState(task.taskId, state, task.listeners.get(i));
		}
	}

	/**
	 * A download info object is sent as onSizeChanged with equal old and new progress, followed by
	 * onTaskChanged. Any other value is unboxed as an Integer. For 130, onCodeChanged with
	 * InstallManager's current code is sent before onStateChanged.
	 */
	@SuppressWarnings("boxing")
	private void dispatchState(long taskId, Object state, TaskListener listener) {
		if (state instanceof RPPDTaskInfo) {
			final RPPDTaskInfo taskInfo = (RPPDTaskInfo) state;
			listener.onSizeChanged(taskInfo, taskInfo.getProgress(), taskInfo.getProgress());
			listener.onTaskChanged(taskInfo);
		} else {
			if ((Integer) state == 130) {
				listener.onCodeChanged(taskId, InstallManager.getInstance().getCurrentCode());
			}
			listener.onStateChanged(taskId, (Integer) state);
		}
	}

	/**
	 * Passes -1 as the task id, so getPackageStatus's containsTask check is made for -1.
	 */
	private void notifyUpdateListeners(String packageName) {
		ArrayList<StatusListener> listeners = packageListeners.get(packageName);
		if (listeners != null) {
			int status = getPackageStatus(packageName, -1);
			for (int i = listeners.size() - 1; i >= 0; i--) {
				listeners.get(i).onStatusChanged(status);
			}
		}
	}

	/**
	 * A null listener is ignored. An existing entry keeps its original package name and resType
	 * but takes the new versionCode. The entry is added to its package list only once, and the new
	 * listener immediately receives the current state.
	 */
	public void registerTask(long taskId, String packageName, int versionCode, int resType, TaskListener listener) {
		if (listener == null) {
			return;
		}
		TaskEntry task = taskCache.get(taskId);
		if (task == null) {
			task = new TaskEntry(taskId, packageName, versionCode, resType);
			taskCache.put(taskId, task);
		} else {
			task.versionCode = versionCode;
		}
		if (!TextUtils.isEmpty(packageName)) {
			List<TaskEntry> tasks = packageTasks.get(packageName);
			if (tasks == null) {
				tasks = new ArrayList<TaskEntry>();
			}
			if (!tasks.contains(task)) {
				tasks.add(task);
				packageTasks.put(packageName, tasks);
			}
		}
		task.listeners.add(listener);
		dispatchState(taskId, resolveState(task), listener);
	}

	/**
	 * Does nothing if the singleton was never created or the id is not cached. The entry leaves
	 * both indexes only when its last listener is removed, and an emptied package list is dropped
	 * as well.
	 */
	public static void unregisterTask(Long taskId, TaskListener listener) {
		if (instance == null) {
			return;
		}
		LongKeyedMap<TaskEntry> tasks = instance.taskCache;
		int index = tasks.indexOfKey(taskId);
		if (index < 0) {
			return;
		}
		TaskEntry task = tasks.valueAt(index);
		task.listeners.remove(listener);
		if (task.listeners.isEmpty()) {
			tasks.removeAt(index);
			Map<String, List<TaskEntry>> packageTasks = instance.packageTasks;
			List<TaskEntry> pkgtasks = packageTasks.get(task.packageName);
			if (pkgtasks != null) {
				pkgtasks.remove(task);
				if (pkgtasks.isEmpty()) {
					packageTasks.remove(task.packageName);
				}
			}
		}
	}

	/**
	 * Returns 100 until local apps are loaded, and returns the info object itself for a visible,
	 * unfinished download. Otherwise the completion flag is true for a visible completed task. For
	 * a missing or hidden task it is true only when the task is wifi-updated, its file exists and
	 * it is completed. For example, a null taskInfo gives false.
	 */
	private Object resolveState(TaskEntry task) {
		if (!pkgManager.isLoaded()) {
			return 100;
		}
		RPPDTaskInfo taskInfo = taskInfoManager
				.getDTaskInfoByUniqueId(task.taskId);
		boolean isDTaskInfoComplete = false;
		if (taskInfo == null || taskInfo.noNeedShow()) {
			if (taskInfo != null && taskInfo.isWifiUpdated()
					&& taskInfo.isDFileExist()) {
				isDTaskInfoComplete = taskInfo.isCompleted();
			}
		}else {
			if (!taskInfo.isCompleted()) {
				return taskInfo;
			}
			isDTaskInfoComplete = true;
		}
		return computeStatus(task, taskInfo, isDTaskInfoComplete);
	}

	/**
	 * Unknown type gives -1, while app, game and type 8 go to computeLocalStatus. Any other type
	 * gives 105 when complete and 102 otherwise.
	 */
	private int computeStatus(TaskEntry task, RPPDTaskInfo taskInfo,
			boolean isDTaskInfoComplete) {
		int resultFlag;
		switch (task.resType) {
			case D_RES_TYPE_UNKNOWN:
				resultFlag = -1;
				break;
			case D_RES_TYPE_APP:
			case D_RES_TYPE_GAME:
			case 8: {
				resultFlag = computeLocalStatus(task, taskInfo,
						isDTaskInfoComplete);
			}
			break;
			default:
				resultFlag = isDTaskInfoComplete ? 105 : 102;
				break;
		}
		return resultFlag;
	}

	private int computeLocalStatus(TaskEntry task, RPPDTaskInfo taskInfo,
			boolean isDTaskInfoComplete) {
		// 109 is kept as the result only on the type-8 branch below, when InstallManager already
		// contains the package.
		int resultFlag = 109;
		int resFlag = getPackageStatus(task.packageName, task.taskId);
		// A pending package task's state takes precedence; 105 from getPackageStatus means there
		// is none to use.
		if (resFlag != 105) {
			return resFlag;
		}
		PPLocalAppBean bean = pkgManager
				.getLocalApp(task.packageName);
		// Package not installed: an incomplete download gives 102. A complete one gives 107,
		// except for type 8, which gives 110 when InstallManager contains the package and 111
		// otherwise.
		if (bean == null) {
			return isDTaskInfoComplete ?
				(task.resType == 8 ? (InstallManager.getInstance().containsPackage(task.packageName) ?
								110 : 111)
				: 107)
			:
				102;
		}
		// When an update is pending, the bean is recorded and 103 is returned, unless this task is
		// the update and is complete. A complete task is never null here, because resolveState
		// only sets the flag with a non-null taskInfo.
		if (bean.needUpdate()) {
			PPUpdateAppBean updateBean = bean
					.getUpdateBean();
			if (updateBean.uniqueId == task.taskId) {
				if (isDTaskInfoComplete) {
					return (taskInfo.isWifiUpdated() && taskInfo.isSilentTask()) ?
							117 :
							task.resType == 8 ?
									(InstallManager.getInstance().containsPackage(task.packageName) ?
									108 : 111) : 108;
				}
				updateBeans.put(task.taskId, updateBean);
				return 103;
			} else {
				updateBeans.put(task.taskId, updateBean);
				return 103;
			}
		}
		// Example: task version 5 against installed version 3 gives 106. With task version 2, a
		// type-8 task gives 111 when InstallManager lacks the package, and other types give 109
		// when complete or 104 when not.
		if (task.versionCode >= bean.versionCode) {
			resultFlag = 106;
		}else {
			if (task.resType == 8) {
				if (!InstallManager.getInstance().containsPackage(task.packageName)) {
					resultFlag = 111;
				}
			}else {
				resultFlag = isDTaskInfoComplete ?
						109 : 104;
			}
		}
		return resultFlag;
	}

	/**
	 * 获取当前状态，如果当前 Task 状态和目前状态不同获取目前状态
	 *
	 * @return 当前状态
	 */
	@SuppressWarnings("boxing")
	private int getPackageStatus(String packageName, long taskId) {
		// The package task's state is used unless it is 130 and InstallManager does not hold this
		// task id, in which case 105 is returned as for no task.
		PackageTask task = pkgManager.getTask(packageName);
		if (task != null) {
			if (task.state != 130 || InstallManager.getInstance().containsTask(taskId)) {
				return task.state;
			}
		}
		return 105;
	}
}
