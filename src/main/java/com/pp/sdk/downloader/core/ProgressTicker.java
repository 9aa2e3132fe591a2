/*
 * Polls download progress once a second while at least one TaskListProvider is registered. The
 * first register starts a main-looper handler ticking and announces the downloader busy. Each tick
 * posts a job that merges every provider's segments, hands them to DTaskManager.deleteGroupEntries
 * and asks DownloadScheduler to check mobile downloads. When the last provider unregisters,
 * ticking stops, the writer is told to schedule a trim, and the downloader is announced idle. A
 * nextTickTime of 0 marks the ticker as stopped.
 */
package com.pp.sdk.downloader.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.pp.sdk.downloader.listeners.RPPOnDTaskEventDispatchListener;
import com.pp.sdk.main.AppRuntime;

import java.util.ArrayList;
import java.util.List;

/**
 * 进度通报器
 */
public class ProgressTicker {

	/** 下次时钟时间 */
	private static long nextTickTime = 0;

	/**
	 * 进度状态通报
	 */
	private static final Handler tickHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// The next tick time advances from the previous planned time rather than from now,
				// so handling delays do not add up. If the main thread stalls, the past-due time
				// fires at once.
				nextTickTime += 1000;

				dispatchTaskLists();
				// Clears any duplicate tick so only one is ever queued.
				removeMessages(0);
				sendEmptyMessageAtTime(0, nextTickTime);
				break;
			}
		}
	};

	/** 任务监听器 */
	private static final List<TaskListProvider> listeners = new ArrayList<TaskListProvider>();

	/**
	 * 注册监听
	 *
	 * @param listener
	 */
	public static void register(TaskListProvider listener) {
		listeners.add(listener);
		// A zero nextTickTime means no tick is running, so only the first registration starts the
		// clock and sends the busy event.
		if (nextTickTime == 0) {
			nextTickTime = SystemClock.uptimeMillis() + 1000;
			TaskNotifier.getInstance().notifyEvent(RPPOnDTaskEventDispatchListener.RPPDEventTag.D_EVENT_DOWNLOADER_BUSY, null);
			tickHandler.sendEmptyMessageAtTime(0, nextTickTime);
		}
	}

	/**
	 * 通报任务
	 */
	private static void dispatchTaskLists() {

		AppRuntime.post(new Runnable() {

			@Override
			public void run() {
				// 全部的下载信息
				List<SegmentInfo> segmentInfos = new ArrayList<SegmentInfo>();

				// Merges every provider's current segments into one list; a provider returning
				// null adds nothing.
				for (int i = 0; i < listeners.size(); ++i) {
					List<SegmentInfo> list = listeners.get(i).getTasks();
					if (list != null) {
						segmentInfos.addAll(list);
					}
				}

				DTaskManager taskManager = DTaskManager.getInstance();
				taskManager.deleteGroupEntries(segmentInfos);

				DownloadScheduler scheduler = DownloadScheduler.getInstance();
				scheduler.checkDownloadsOnMobile();
			}
		});
	}

	/**
	 * 解除监听
	 *
	 * @param listener
	 */
	public static void unregister(TaskListProvider listener) {
		if (!listeners.isEmpty()) {
			listeners.remove(listener);
		}

		// Runs even when the given listener was never registered, as long as the list is now empty
		// and the clock is running.
		if (listeners.isEmpty() && nextTickTime > 0) {
			stopTicking();
			TaskNotifier.getInstance().notifyEvent(RPPOnDTaskEventDispatchListener.RPPDEventTag.D_EVENT_DOWNLOADER_IDLE, null);
		}
	}

	/**
	 * 停止进度走动
	 */
	private static void stopTicking() {
		tickHandler.removeMessages(0);
		nextTickTime = 0;

		DownloadWriter writer = DownloadWriter.getInstance();
		if (writer != null) {
			writer.scheduleTrim(tickHandler);
		}
	}

	/**
	 * 进度通报接口
	 */
	public interface TaskListProvider {

		/**
		 * 获取下载监听
		 *
		 * @return
		 */
		List<SegmentInfo> getTasks();
	}
}
