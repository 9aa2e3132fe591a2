/*
 * Limits how many download tasks run at once by moving each through three queues. pendingTasks
 * waits for a slot, readyTasks already holds a slot, and activeTasks has a running RPPDTaskGroup
 * recorded in scheduledTasks by unique ID. Tasks that need no scheduling skip the queues, start at
 * once and are kept in bypassTasks. dispatch advances the queues by starting one ready task and
 * promoting one pending task. It runs after group state changes, pauses, deletions and limit
 * changes. Segment workers of all groups run on one shared, lazily built thread pool.
 */
package com.pp.sdk.downloader.core;

import com.pp.sdk.downloader.info.RPPDTaskInfo;
import com.pp.sdk.downloader.listeners.RPPOnDTaskEventDispatchListener;
import com.pp.sdk.downloader.tag.RPPConfigTag;
import com.pp.sdk.downloader.tag.RPPDStateTag;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 任务调度器
 */
public final class TaskScheduler implements RPPDTaskGroup.Callback, RPPOnDTaskEventDispatchListener.RPPDEventTag,
		RPPConfigTag, RPPDStateTag {

	private int maxConcurrent = DEFAULT_TASK_CNT;

	private static ThreadPoolExecutor executor;
	private DTaskManager taskStore;
	private ArrayDeque<RPPDTaskInfo> pendingTasks;
	private ArrayDeque<RPPDTaskInfo> activeTasks;
	private ArrayDeque<RPPDTaskInfo> readyTasks;
	private Map<Long, RPPDTaskGroup> bypassTasks;
	private Map<Long, RPPDTaskGroup> scheduledTasks;

	protected TaskScheduler(int maxConcurrent, DTaskManager taskStore) {
		this.taskStore = taskStore;
		this.pendingTasks = new ArrayDeque<>(6);
		this.activeTasks = new ArrayDeque<>(3);
		this.readyTasks = new ArrayDeque<>(3);
		this.bypassTasks = new HashMap<>(3);
		this.scheduledTasks = new HashMap<>(3);
		this.maxConcurrent = maxConcurrent;
	}

	@Override
	public void onGroupStateChanged(RPPDTaskGroup group) {
		RPPDTaskInfo downloadTaskInfo = group.getTaskInfo();

		// Getting a group back from the removal means it was a bypass task, which frees no slot.
		// Otherwise finished or failed tasks leave both active and scheduled. A group already
		// taken out of activeTasks by a pause drops its scheduled entry, so startReadyTask may
		// start that ID again.
		boolean isDetached = bypassTasks.remove(downloadTaskInfo.getUniqueId()) == null;
		if (isDetached) {
			if (downloadTaskInfo.isCompleted() || downloadTaskInfo.isError()) {
				activeTasks.remove(downloadTaskInfo);
				scheduledTasks.remove(group.getUniqueId());
			} else if (!activeTasks.contains(group.getTaskInfo())) {
				scheduledTasks.remove(group.getUniqueId());
			}
			dispatch();
		}
	}

	protected void dispatch() {
		startReadyTask();
		moveToReady();
	}

	@Override
	public void onSegmentStateChanged(SegmentWorker worker) {
		// Zero core threads with a SynchronousQueue: each worker reuses an idle thread or gets a
		// new one, with no cap, and idle threads end after 60 seconds.
		if (executor == null) executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
		executor.execute(worker);
	}

	/**
	 * 添加任务
	 *
	 * @param info
	 *            添加的任务信息
	 */
	protected void addTask(RPPDTaskInfo info) {
		if (info.noNeedSchedule()) {
			taskStore.setTaskState(info, D_STATE_DOWNLOADING);
			RPPDTaskGroup group = new RPPDTaskGroup(info, this);
			bypassTasks.put(info.getUniqueId(), group);
			group.start();
		} else {
			pendingTasks.addLast(info);
			// With a free slot the task is marked waiting only if others are queued ahead of it,
			// because moveToReady promotes just the head of the queue.
			if (!hasSlot()) {
				taskStore.setTaskState(info, D_STATE_WAITING);
			} else {
				if (pendingTasks.size() > 1) {
					taskStore.setTaskState(info, D_STATE_WAITING);
				}

				moveToReady();
			}
		}
	}

	/**
	 * 将任务进入准备队列
	 */
	private void moveToReady() {
		// Moves one task per call; slots count both active and ready tasks.
		if (hasPending() && hasSlot()) {
			RPPDTaskInfo info = pendingTasks.removeFirst();
			readyTasks.addLast(info);
			taskStore.setTaskState(info, D_STATE_DOWNLOADING);
			startReadyTask();
		}
	}

	/**
	 * 启动准备就绪的任务
	 */
	private void startReadyTask() {
		// 旧的任务组还在写入排队的数据块时不启动新组：两组共用分段，旧组迟到的写入会让新组少下载一段；旧组结束时会再调度
		if (hasReady() && hasReadySlot() && !scheduledTasks.containsKey(readyTasks.getFirst().getUniqueId())) {
			RPPDTaskInfo info = readyTasks.removeFirst();
			activeTasks.addLast(info);

			RPPDTaskGroup group = new RPPDTaskGroup(info, this);
			scheduledTasks.put(info.getUniqueId(), group);
			group.start();
		}
	}

	/**
	 * 暂停任务
	 *
	 * @param info
	 *            待暂停的任务信息
	 */
	protected void pauseTask(RPPDTaskInfo info) {
		// Lookup order is bypass, pending, ready, then active. Only the ready and active branches
		// call dispatch. For an active task the scheduledTasks entry stays until its group reports
		// back through onGroupStateChanged.
		RPPDTaskGroup group = bypassTasks.remove(info.getUniqueId());

		if (group != null) {
			taskStore.setTaskState(info, D_STATE_STOP);
			group.pause();
		} else if (pendingTasks.remove(info)) {
			taskStore.setTaskState(info, D_STATE_STOP);
		} else if (readyTasks.remove(info)) {
			taskStore.setTaskState(info, D_STATE_STOP);
			dispatch();
		} else {
			activeTasks.remove(info);
			taskStore.setTaskState(info, D_STATE_STOP);
			group = scheduledTasks.get(info.getUniqueId());
			if (group != null) {
				group.pause();
			}

			dispatch();
		}
	}

	/**
	 * 停下任务并记下错误
	 *
	 * @param info
	 *            待修改的任务信息
	 * @param errCode
	 *            错误码
	 */
	protected void setTaskError(RPPDTaskInfo info, int errCode) {
		// No dispatch follows here, and an active task's group is paused but stays in
		// scheduledTasks.
		if (pendingTasks.remove(info) || readyTasks.remove(info)) {
			taskStore.setTaskError(info, errCode);
		} else {
			if (activeTasks.remove(info)) {
				taskStore.setTaskError(info, errCode);
				RPPDTaskGroup group = scheduledTasks.get(info.getUniqueId());
				if (group != null) {
					group.pause();
				}
			} else {
				RPPDTaskGroup group = bypassTasks.remove(info.getUniqueId());
				if (group != null) {
					taskStore.setTaskError(info, errCode);
					group.pause();
				} else {
					taskStore.setTaskError(info, errCode);
				}
			}
		}
	}

	/**
	 * 删除任务
	 *
	 * @param info
	 *            待删除的任务信息
	 * @param event
	 *            随删除通知回传的值
	 */
	protected void deleteTask(RPPDTaskInfo info, int event) {
		RPPDTaskGroup group;
		// Queued tasks have no group to cancel; active and bypass groups are cancelled before the
		// files are deleted.
		if (pendingTasks.remove(info) || readyTasks.remove(info)) {
		} else {
			if (activeTasks.remove(info)) {
				group = scheduledTasks.get(info.getUniqueId());
				if (group != null) {
					group.cancel();
				}
			} else {
				group = bypassTasks.remove(info.getUniqueId());
				if (group != null) {
					group.cancel();
				}
			}
		}

		// 删除任务文件
		info.deleteFiles(true);

		taskStore.deleteTask(info, event);
		// 调度下一个任务
		dispatch();
	}

	/**
	 * 获取当前任务调度忙碌程度
	 *
	 * @return 当前任务调度忙碌程度
	 */
	private int activeCount() {
		// Ready tasks count as well, so hasSlot stays false while a ready task waits for an old
		// group to finish.
		return activeTasks.size() + readyTasks.size();
	}

	/**
	 * 判断是否有可用的插槽
	 *
	 * @return 是否有可用的插槽
	 */
	private boolean hasSlot() {
		return activeCount() < maxConcurrent;
	}

	/**
	 * 判断是否有可用的准备插槽
	 *
	 * @return 是否有可用的准备插槽
	 */
	private boolean hasReadySlot() {
		// Counts scheduled groups, including stopped ones that have not yet reported back, so a
		// lower limit holds back new starts until old groups end.
		return scheduledTasks.size() < maxConcurrent;
	}

	/**
	 * 判断是否有未调度的任务
	 *
	 * @return 是否有未调度的任务
	 */
	private boolean hasPending() {
		return pendingTasks.size() > 0;
	}

	/**
	 * 判断是否有准备就绪的任务
	 *
	 * @return 是否有准备就绪的任务
	 */
	private boolean hasReady() {
		return readyTasks.size() > 0;
	}

	/**
	 * 设置最大的并发数量
	 *
	 * @param max
	 *            新的最大并发数量
	 */
	protected void setMaxConcurrent(int max) {
		int diff = max - maxConcurrent;
		if (diff != 0) {
			maxConcurrent = max;
			if (diff > 0) {
				// Raising the limit by n runs dispatch n times, each with at most one start and
				// one promotion.
				for (int i = 0; i < diff; i++) {
					dispatch();
				}
			} else {
				// Lowering the limit requeues ready tasks first, then active ones from the front.
				// Each goes through pauseTask and addTask, which puts it at the end of
				// pendingTasks. For example, going from 3 to 1 with one ready and two active tasks
				// requeues the ready task and the oldest active one.
				if (activeCount() > max) {
					int size = readyTasks.size();
					for (int i = 0; i < size && activeCount() > max; i++) {
						RPPDTaskInfo info = readyTasks.getFirst();
						pauseTask(info);
						addTask(info);
					}
					int i = 0;
					size = activeTasks.size();

					for (; i < size && activeCount() > max; ++i) {
						RPPDTaskInfo info = activeTasks.getFirst();
						pauseTask(info);
						addTask(info);
					}
				}
			}
		}
	}
}
