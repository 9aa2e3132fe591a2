/*
 * Keeps one connection to the bound download service and sends every download command through a
 * queue. Commands issued before the connection exists, or while it is lost, are delivered later
 * instead of being dropped. Each public command wraps its arguments in a PendingTask subclass and
 * posts it through AppRuntime. When that runnable runs, it appends itself to pendingTasks and
 * starts draining only if the service is bound. Draining sends one task per posted message and
 * posts the next step. A failed call drops the binder, rebinds and is retried at the head of the
 * queue, and onServiceConnected registers the event callback and restarts draining.
 */
package com.pp.sdk.downloader.manager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.pp.sdk.downloader.RPPDBindService;
import com.pp.sdk.downloader.aidl.DownloadService;
import com.pp.sdk.downloader.aidl.RPPIDownloadCallBack;
import com.pp.sdk.downloader.info.RPPDTaskInfo;
import com.pp.sdk.main.AppRuntime;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Created lazily as a singleton; building it starts binding at once on a background thread.
 */
public class RPPDServiceManager
{
    /**
     * Volatile so that the double-checked lock in getInstance publishes a fully built manager to
     * other threads.
     */
    private static volatile RPPDServiceManager instance;
    /**
     * Null means not connected, and every check tests this field. It is set in onServiceConnected
     * and cleared on disconnect, on retry, on unbind and on a RemoteException from callback
     * registration.
     */
    DownloadService service;
    /**
     * Retried tasks go back to the head, so they stay ahead of later commands. The 10 is only the
     * starting capacity; the deque grows as needed.
     */
    private ArrayDeque<PendingTask> pendingTasks = new ArrayDeque<>(10);
    /**
     * The same instance must be passed to both bindService and unbindService for the unbind to
     * match the bind.
     */
    private ServiceConnection serviceConnection = new DownloadServiceConnection(this);

    private RPPDServiceManager()
    {
        this.connectInBackground();
    }

    public static RPPDServiceManager getInstance()
    {
        if (instance == null)
        {
            synchronized(RPPDServiceManager.class)
            {
                if (instance == null)
                {
                    instance = new RPPDServiceManager();
                }
            }
        }

        return instance;
    }

    /**
     * Enqueues a task list request only when bound and RPPDTaskInfoManager says the list has not
     * been fetched yet.
     */
    final void fetchDTaskInfoListIfNeeded()
    {
        if (this.isServiceConnected() && !RPPDTaskInfoManager.getInstance().hadDTaskInfoListFetched())
        {
            this.requestDTaskInfoList();
        }

    }

    /**
     * The queue is not touched here; the task's run() appends it later, when AppRuntime runs the
     * posted message.
     */
    private void enqueue(PendingTask task)
    {
        AppRuntime.post(task);
    }

    /**
     * Sends at most one queued task, then posts itself again, so a non-empty queue drains one
     * message per task until it is empty.
     */
    final void runNextPendingTask()
    {
        // An empty queue ends the chain; the next PendingTask.run() or onServiceConnected starts
        // it again.
        if (pendingTasks.isEmpty())
        {
            return;
        }

        final PendingTask task = pendingTasks.removeFirst();

        // Exceptions other than RemoteException that escape invokeRemote are only printed;
        // needsRetry stays false, so such a task is not retried.
        try
        {
            task.execute();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // A failed call reconnects and goes back to the head of the queue until it gives up
            if (task.needsRetry)
            {
                // Rebinding happens before the give-up check, so even a task that is dropped
                // triggers a reconnect.
                task.resetAndReconnect();
                // Trace: attempts made with counts 0, 1, 2 and 3 fail and are re-queued, leaving
                // the count at 4. The fifth failure sees 4 > 3 and drops the task, so one command
                // is tried at most five times.
                if (!task.shouldGiveUp())
                {
                    pendingTasks.addFirst(task);
                    task.retryCount++;
                }
                else
                {
                    // The dropped task is not re-queued; zeroing its count makes the next drain
                    // step run without delay.
                    task.retryCount = 0;
                }

                task.needsRetry = false;
            }

            // The delay depends on the task just handled. It is 1000 ms when that task's count is
            // above zero, giving a rebind time before the retry, and 0 otherwise. A task that
            // succeeded after earlier retries still carries a count above zero, so it also delays
            // the next step by a second.
            AppRuntime.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    RPPDServiceManager.this.runNextPendingTask();
                }
            }, task.retryCount > 0?1000L:0L);
        }
    }

    /**
     * Binds off the calling thread. If that fails it tries once more after 1000 ms. If that also
     * fails, it posts bindTimeoutTask at once, which calls this method again while still unbound,
     * so binding keeps being retried.
     */
    private void connectInBackground()
    {
        (new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if (!bindService())
                {
                    AppRuntime.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (!bindService())
                            {
                                // Removing before posting leaves a single pending copy and
                                // replaces the 15-second one that bindService scheduled.
                                AppRuntime.removeCallbacks(bindTimeoutTask);
                                AppRuntime.post(bindTimeoutTask);
                            }
                        }
                    }, 1000L);
                }
            }
        })).start();
    }

    /**
     * Watchdog that each bindService attempt schedules 15000 ms ahead. If no binder has arrived by
     * then, binding starts over on a new thread.
     */
    private Runnable bindTimeoutTask = new Runnable()
    {
        @Override
        public void run()
        {
            if (!RPPDServiceManager.this.isServiceConnected())
            {
                RPPDServiceManager.this.connectInBackground();
            }
        }
    };

    final boolean isServiceConnected()
    {
        return this.service != null;
    }

	public void requestDTaskInfoList()
	{
		this.enqueue(new RequestDTaskInfoListCall(this));
	}

	public void createDTask(final RPPDTaskInfo taskInfo)
	{
		this.enqueue(new CreateDTaskCall(this, taskInfo));
	}

	/**
	 * Example: 250 infos go out as calls of 100, 100 and 50. The trailing call is always enqueued,
	 * so exactly 200 infos give 100, 100 and an empty list, and an empty input gives one empty
	 * call.
	 */
	public void createBatchDTask(List<RPPDTaskInfo> taskInfos)
	{
		// Tasks are handed to the service in batches of at most 100
		List<RPPDTaskInfo> infos = new ArrayList<>();
		for (int i = 0; i < taskInfos.size(); i++)
		{
			infos.add(taskInfos.get(i));
			if (infos.size() >= 100)
			{
				// The copy is required because infos is cleared and refilled right after; the
				// queued task would otherwise see its list emptied.
				List<RPPDTaskInfo> tempInfos = new ArrayList<>(infos);
				this.enqueue(new CreateBatchDTaskCall(this, tempInfos));
				infos.clear();
			}
		}

		// The last batch takes infos itself, since the list is not reused after this point.
		this.enqueue(new CreateBatchDTaskCall(this, infos));
	}

	public void startDTask(final long session)
	{
		this.enqueue(new StartDTaskCall(this, session));
	}

	public void restartDTask(final long session)
	{
		this.enqueue(new RestartDTaskCall(this, session));
    }

	public void restartNewDTask(final RPPDTaskInfo taskInfo)
	{
		this.enqueue(new RestartNewDTaskCall(this, taskInfo));
	}

	/**
	 * Stopping maps to the service's pause call, so the task is paused rather than removed.
	 */
	public void stopDTask(final long session)
	{
		this.enqueue(new StopDTaskCall(this, session));
	}

	/**
	 * Uses event 0 when the caller gives none.
	 */
	public void deleteDTask(long session, boolean deleteFile)
	{
		this.deleteDTask(session, 0, deleteFile);
	}

	public void deleteDTask(final long session, final int event, final boolean deleteFile)
	{
		this.enqueue(new DeleteDTaskCall(this, session, event, deleteFile));
	}

	public void deleteBatchDTask(List<RPPDTaskInfo> taskInfos, boolean deleteFile)
	{
		this.deleteBatchDTask(taskInfos, 0, deleteFile);
	}

	/**
	 * Chunks the list the same way as createBatchDTask. Every batch carries the same event and
	 * deleteFile values.
	 */
	public void deleteBatchDTask(List<RPPDTaskInfo> taskInfos, final int event, final boolean deleteFile)
	{
		// Tasks are handed to the service in batches of at most 100
		List<RPPDTaskInfo> infos = new ArrayList<>();
		for (int i = 0; i < taskInfos.size(); i++)
		{
			infos.add(taskInfos.get(i));
			if (infos.size() >= 100)
			{
				List<RPPDTaskInfo> tempInfos = new ArrayList<>(infos);
				this.enqueue(new DeleteBatchDTaskCall(this, tempInfos, event, deleteFile));
				infos.clear();
			}
		}

		this.enqueue(new DeleteBatchDTaskCall(this, infos, event, deleteFile));
	}

	public void setDMaxTask(final int maxCount)
	{
		this.enqueue(new SetDMaxTaskCall(this, maxCount));
	}

	public void setWifiOnly(final boolean wifiOnly, final boolean reapply, final boolean savePref)
	{
		this.enqueue(new SetWifiOnlyCall(this, wifiOnly, reapply, savePref));
	}

	public void restoredDTaskInfoList(final List<RPPDTaskInfo> taskInfos, final List<String> paths)
	{
		this.enqueue(new RestoredDTaskInfoListCall(this, taskInfos, paths));
	}

	public void changeDTaskSourceType(final long session, final int sourceType)
	{
		this.enqueue(new ChangeDTaskSourceTypeCall(this, session, sourceType));
	}

	public void changeDTaskScheduleType(final long session, final boolean noNeedSchedule)
	{
		this.enqueue(new ChangeDTaskScheduleTypeCall(this, session, noNeedSchedule));
	}

	/**
	 * Same 100-per-batch chunking, with each batch sent through pauseTasks.
	 */
	public void stopBatchDTask(List<RPPDTaskInfo> taskInfos)
	{
		// Tasks are handed to the service in batches of at most 100
		List<RPPDTaskInfo> infos = new ArrayList<>();
		for (int i = 0; i < taskInfos.size(); i++)
		{
			infos.add(taskInfos.get(i));
			if (infos.size() >= 100)
			{
				List<RPPDTaskInfo> tempInfos = new ArrayList<>(infos);
				this.enqueue(new StopBatchDTaskCall(this, tempInfos));
				infos.clear();
			}
		}

		this.enqueue(new StopBatchDTaskCall(this, infos));
	}

	public void stopAllRunningDTask()
	{
		this.enqueue(new StopAllRunningDTaskCall(this));
	}

	/**
	 * The callback is unregistered first, while the binder is still set. unbindService clears
	 * service, so the reverse order would skip the unregister. Queued tasks stay in the queue.
	 */
	public void exit()
	{
		this.unregisterCallback(RPPDTaskInfoManager.getInstance().taskEventCallback);
		this.unbindService();
	}

	/**
	 * Clearing the singleton makes the next getInstance build and bind a new manager. With isStop,
	 * stop-all is enqueued on the old instance first; that task keeps its own manager reference
	 * and is sent through it.
	 */
	public static void onExit(boolean isStop)
	{
		if (instance != null)
		{
			if (isStop)
				getInstance().stopAllRunningDTask();

			instance = null;
		}

	}

	/**
	 * Returns true when already bound or when the bind request is accepted, and false when
	 * Context.bindService refuses or throws. True means only that a connection is pending; service
	 * is filled later by onServiceConnected.
	 */
	final boolean bindService()
    {
        boolean success = false;
        try
        {
            if (service == null)
            {
                // Each attempt pushes the watchdog back to 15000 ms from now. The watchdog stays
                // scheduled even when the bind is refused.
                AppRuntime.removeCallbacks(this.bindTimeoutTask);
                AppRuntime.postDelayed(this.bindTimeoutTask, 15000L);
                Context context = AppRuntime.getAppContext().getApplicationContext();
                Intent intent = new Intent(context, RPPDBindService.class);
                if (!context.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE))
                    return false;
                // Also starting the service keeps it running on its own rather than only for as
                // long as this binding lasts.
                context.startService(intent);
            }

            success = true;

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return success;
    }

    /**
     * Unbinds only once a binder has arrived; a bind that is still pending is left as it is.
     */
    private void unbindService()
    {
        try
        {
            if (this.isServiceConnected())
            {
                AppRuntime.getAppContext().getApplicationContext().unbindService(this.serviceConnection);
                this.service = null;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

	/**
	 * A RemoteException here is treated as a lost connection. Clearing service makes queued tasks
	 * fail into the retry path.
	 */
	void registerCallback(RPPIDownloadCallBack callBack)
    {
        try
        {
            if (this.isServiceConnected())
            {
                this.service.registerListener(callBack);
            }
        }

        catch (RemoteException e)
        {
            this.service = null;
        }
    }

	private void unregisterCallback(RPPIDownloadCallBack callBack)
    {
        try
        {
            if (this.isServiceConnected())
            {
                this.service.unregisterListener(callBack);
            }
        }

        catch (RemoteException e)
        {
            this.service = null;
        }
    }

	/**
	 * Not static, so it can reach its manager's queue and binder. The static call classes below
	 * supply that enclosing manager through manager.super().
	 */
	abstract class PendingTask implements Runnable
	{

        /**
         * Counts how many times the task has been re-queued; runNextPendingTask also reads it to
         * choose the delay before the next step.
         */
        int retryCount = 0;
        /**
         * Set by execute on failure, then read and reset by runNextPendingTask.
         */
        boolean needsRetry = false;

        @Override
        public void run()
		{
            // Runs as the message posted by enqueue. It appends to the tail and drains only when
            // bound; otherwise onServiceConnected starts the drain later.
            RPPDServiceManager.this.pendingTasks.addLast(this);
            if (RPPDServiceManager.this.isServiceConnected())
                RPPDServiceManager.this.runNextPendingTask();
        }

        public void execute()
        {
            try
            {
                // Not being bound counts as a failure, so the task goes through the retry path
                // instead of being discarded at once.
                if (RPPDServiceManager.this.isServiceConnected())
                    this.invokeRemote();
                else
                    needsRetry = true;
            }
			catch (RemoteException e)
            {
                needsRetry = true;
            }
        }

        public void resetAndReconnect()
        {
            RPPDServiceManager.this.service = null;
            RPPDServiceManager.this.bindService();
        }

        boolean shouldGiveUp()
        {
            return this.retryCount>3;
        }

        abstract void invokeRemote() throws RemoteException;
    }

	private static class DownloadServiceConnection implements ServiceConnection
	{
		final RPPDServiceManager manager;

		DownloadServiceConnection(RPPDServiceManager manager)
		{
			this.manager = manager;
		}
		
		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			// Clears and rebinds only if service was still set; when another path has already
			// cleared it, nothing happens here.
			if (manager.isServiceConnected())
			{
				manager.service = null;
				manager.bindService();
			}
		}

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			// service is set before registering and draining, so isServiceConnected is already
			// true for both.
			manager.service = DownloadService.Stub.asInterface(iBinder);
			manager.registerCallback(RPPDTaskInfoManager.getInstance().taskEventCallback);
			// The list request is enqueued by post, so the drain started on the next line sends
			// tasks that were already waiting first.
			RPPDServiceManager.getInstance().fetchDTaskInfoListIfNeeded();
			RPPDServiceManager.getInstance().runNextPendingTask();
		}
	}

	private static class RequestDTaskInfoListCall extends PendingTask
	{
		final RPPDServiceManager manager;
		
		RequestDTaskInfoListCall(RPPDServiceManager manager)
		{
			// manager.super() runs the PendingTask constructor with manager as its enclosing
			// instance. A static nested subclass of an inner class needs this, and every call
			// class below follows the same pattern.
			manager.super();
			this.manager = manager;
		}

		@Override
		public void invokeRemote() throws RemoteException
		{
			manager.service.requestTaskList();
		}
	}

	private static class CreateDTaskCall extends PendingTask
	{
		final RPPDServiceManager manager;
		final RPPDTaskInfo taskInfo;

		CreateDTaskCall(RPPDServiceManager manager, RPPDTaskInfo rppdTaskInfo)
		{
			manager.super();
			this.manager = manager;
			taskInfo = rppdTaskInfo;
		}

		@Override
		public void invokeRemote() throws RemoteException
		{
			manager.service.addTask(taskInfo);
		}
	}

	/**
	 * One addTasks call per batch of at most 100 built by createBatchDTask; the list is held by
	 * reference until sent.
	 */
	private static class CreateBatchDTaskCall extends PendingTask
	{
		final RPPDServiceManager manager;
		final List<RPPDTaskInfo> tasks;

		CreateBatchDTaskCall(RPPDServiceManager manager, List<RPPDTaskInfo> list)
		{
			manager.super();
			this.manager = manager;
			this.tasks = list;
		}

		@Override
		public void invokeRemote() throws RemoteException
		{
			manager.service.addTasks(tasks);
		}
	}

	private static class StartDTaskCall extends PendingTask
	{
		final RPPDServiceManager manager;
		final long taskId;

		StartDTaskCall(RPPDServiceManager manager, long taskId)
		{
			manager.super();
			this.manager = manager;
			this.taskId = taskId;
		}

		@Override
		public void invokeRemote() throws RemoteException
		{
			manager.service.startTask(taskId);
		}
	}

	private static class RestartDTaskCall extends PendingTask
	{
		final RPPDServiceManager manager;
		final long taskId;

		RestartDTaskCall(RPPDServiceManager manager, long taskId)
		{
			manager.super();
			this.manager = manager;
			this.taskId = taskId;
		}
		
		@Override
		public void invokeRemote() throws RemoteException
		{
			manager.service.restartTask(taskId);
		}
	}

	private static class RestartNewDTaskCall extends PendingTask
	{
		final RPPDServiceManager manager;
		final RPPDTaskInfo taskInfo;

		RestartNewDTaskCall(RPPDServiceManager manager, RPPDTaskInfo rppdTaskInfo)
		{
			manager.super();
			this.manager = manager;
			taskInfo = rppdTaskInfo;
		}

		@Override
		public void invokeRemote() throws RemoteException
		{
			manager.service.restartNewTask(taskInfo);
		}
	}

	private static class StopDTaskCall extends PendingTask
	{
		final RPPDServiceManager manager;
		final long taskId;

		StopDTaskCall(RPPDServiceManager manager, long taskId)
		{
			manager.super();
			this.manager = manager;
			this.taskId = taskId;
		}

		@Override
		public void invokeRemote() throws RemoteException
		{
			manager.service.pauseTask(taskId);
		}
	}

	private static class DeleteDTaskCall extends PendingTask
	{
		final RPPDServiceManager manager;
		final long taskId;
		final int event;
		final boolean deleteFile;

		DeleteDTaskCall(RPPDServiceManager manager, long taskId, int event, boolean deleteFile)
		{
			manager.super();
			this.manager = manager;
			this.taskId = taskId;
			this.event = event;
			this.deleteFile = deleteFile;
		}

		@Override
		public void invokeRemote() throws RemoteException
		{
			manager.service.deleteTask(taskId, event, deleteFile);
		}
	}

	/**
	 * Sends one chunk from deleteBatchDTask, with the same event and deleteFile for every entry.
	 */
	private static class DeleteBatchDTaskCall extends PendingTask
	{
		final RPPDServiceManager manager;
		final List<RPPDTaskInfo> tasks;
		final int event;
		final boolean deleteFile;

		DeleteBatchDTaskCall(RPPDServiceManager manager, List<RPPDTaskInfo> list, int event, boolean deleteFile)
		{
			manager.super();
			this.manager = manager;
			this.tasks = list;
			this.event = event;
			this.deleteFile = deleteFile;
		}
		
		@Override
		public void invokeRemote() throws RemoteException
		{
			manager.service.deleteTasks(tasks, event, deleteFile);
		}
	}

	private static class SetDMaxTaskCall extends PendingTask
	{
		final RPPDServiceManager manager;
		final int maxCount;

		SetDMaxTaskCall(RPPDServiceManager manager, int maxCount)
		{
			manager.super();
			this.manager = manager;
			this.maxCount = maxCount;
		}

		@Override
		public void invokeRemote() throws RemoteException
		{
			manager.service.setMaxTaskCount(maxCount);
		}
	}

	private static class SetWifiOnlyCall extends PendingTask
	{
		final RPPDServiceManager manager;
		final boolean wifiOnly;
		final boolean reapply;
		final boolean savePref;

		SetWifiOnlyCall(RPPDServiceManager manager, boolean wifiOnly, boolean reapply, boolean savePref)
		{
			manager.super();
			this.manager = manager;
			this.wifiOnly = wifiOnly;
			this.reapply = reapply;
			this.savePref = savePref;
		}

		@Override
		public void invokeRemote() throws RemoteException
		{
			manager.service.setWifiOnly(wifiOnly, reapply, savePref);
		}
	}

	/**
	 * Passes the task infos and the paths lists to the service together in one importTasks call.
	 */
	private static class RestoredDTaskInfoListCall extends PendingTask
	{
		final RPPDServiceManager manager;
		final List<RPPDTaskInfo> tasks;
		final List<String> paths;

		RestoredDTaskInfoListCall(RPPDServiceManager manager, List<RPPDTaskInfo> list, List<String> pathList)
		{
			manager.super();
			this.manager = manager;
			this.tasks = list;
			this.paths = pathList;
		}

		@Override
		public void invokeRemote() throws RemoteException
		{
			manager.service.importTasks(tasks, paths);
		}
	}

	private static class ChangeDTaskSourceTypeCall extends PendingTask
	{
		final RPPDServiceManager manager;
		final long taskId;
		final int sourceType;
		
		ChangeDTaskSourceTypeCall(RPPDServiceManager manager, long taskId, int sourceType)
		{
			manager.super();
			this.manager = manager;
			this.taskId = taskId;
			this.sourceType = sourceType;
		}

		@Override
		public void invokeRemote() throws RemoteException
		{
			manager.service.setTaskSourceType(taskId, sourceType);
		}
	}

	private static class ChangeDTaskScheduleTypeCall extends PendingTask
	{
		final RPPDServiceManager manager;
		final long taskId;
		final boolean noNeedSchedule;

		ChangeDTaskScheduleTypeCall(RPPDServiceManager manager, long taskId, boolean noNeedSchedule)
		{
			manager.super();
			this.manager = manager;
			this.taskId = taskId;
			this.noNeedSchedule = noNeedSchedule;
		}

		@Override
		public void invokeRemote() throws RemoteException
		{
			manager.service.setTaskNoSchedule(taskId, noNeedSchedule);
		}
	}

	private static class StopBatchDTaskCall extends PendingTask
	{
		final RPPDServiceManager manager;
		final List<RPPDTaskInfo> tasks;

		StopBatchDTaskCall(RPPDServiceManager manager, List<RPPDTaskInfo> list)
		{
			manager.super();
			this.manager = manager;
			this.tasks = list;
		}

		@Override
		public void invokeRemote() throws RemoteException
		{
			manager.service.pauseTasks(tasks);
		}
	}

	/**
	 * Queued by stopAllRunningDTask and by onExit when isStop is true.
	 */
	private static class StopAllRunningDTaskCall extends PendingTask
	{
		final RPPDServiceManager manager;
		
		StopAllRunningDTaskCall(RPPDServiceManager manager)
		{
			manager.super();
			this.manager = manager;
		}

		@Override
		public void invokeRemote() throws RemoteException
		{
			manager.service.pauseAllDownloading();
		}
	}
}
