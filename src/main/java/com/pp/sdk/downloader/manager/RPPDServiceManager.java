package com.pp.sdk.downloader.manager;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.RemoteException;

import com.pp.sdk.downloader.RPPDBindService;
import com.pp.sdk.downloader.aidl.DownloadService;
import com.pp.sdk.downloader.aidl.RPPIDownloadCallBack;
import com.pp.sdk.downloader.info.RPPDTaskInfo;
import com.pp.sdk.main.AppRuntime;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public class RPPDServiceManager
{
    private static volatile RPPDServiceManager instance;
    DownloadService service;
    private ArrayDeque<PendingTask> pendingTasks = new ArrayDeque<>(10);
    private ServiceConnection serviceConnection = new RPPDServiceManager$1(this);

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

    final void fetchDTaskInfoListIfNeeded()
    {
        if (this.isServiceConnected() && !RPPDTaskInfoManager.getInstance().hadDTaskInfoListFetched())
        {
            this.requestDTaskInfoList();
        }

    }

    private void enqueue(PendingTask task)
    {
        AppRuntime.post(task);
    }

    final void runNextPendingTask()
    {
        if (pendingTasks.isEmpty())
        {
            return;
        }

        final PendingTask task = pendingTasks.removeFirst();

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
                task.resetAndReconnect();
                if (!task.shouldGiveUp())
                {
                    pendingTasks.addFirst(task);
                    task.retryCount++;
                }
                else
                {
                    task.retryCount = 0;
                }

                task.needsRetry = false;
            }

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
                                AppRuntime.removeCallbacks(bindTimeoutTask);
                                AppRuntime.post(bindTimeoutTask);
                            }
                        }
                    }, 1000L);
                }
            }
        })).start();
    }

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
		this.enqueue(new RPPDServiceManager$18(this));
	}

	public void createDTask(final RPPDTaskInfo taskInfo)
	{
		this.enqueue(new RPPDServiceManager$19(this, taskInfo));
	}

	public void createBatchDTask(List<RPPDTaskInfo> taskInfos)
	{
		// Tasks are handed to the service in batches of at most 100
		List<RPPDTaskInfo> infos = new ArrayList<>();
		for (int i = 0; i < taskInfos.size(); i++)
		{
			infos.add(taskInfos.get(i));
			if (infos.size() >= 100)
			{
				List<RPPDTaskInfo> tempInfos = new ArrayList<>(infos);
				this.enqueue(new RPPDServiceManager$20(this, tempInfos));
				infos.clear();
			}
		}

		this.enqueue(new RPPDServiceManager$21(this, infos));
	}

	public void startDTask(final long session)
	{
		this.enqueue(new RPPDServiceManager$22(this, session));
	}

	public void restartDTask(final long session)
	{
		this.enqueue(new RPPDServiceManager$23(this, session));
    }

	public void restartNewDTask(final RPPDTaskInfo taskInfo)
	{
		this.enqueue(new RPPDServiceManager$2(this, taskInfo));
	}

	public void stopDTask(final long session)
	{
		this.enqueue(new RPPDServiceManager$3(this, session));
	}

	public void deleteDTask(long session, boolean isCare)
	{
		this.deleteDTask(session, 0, isCare);
	}

	public void deleteDTask(final long session, final int retryCount, final boolean isCare)
	{
		this.enqueue(new RPPDServiceManager$4(this, session, retryCount, isCare));
	}

	public void deleteBatchDTask(List<RPPDTaskInfo> taskInfos, boolean isCare)
	{
		this.deleteBatchDTask(taskInfos, 0, isCare);
	}

	public void deleteBatchDTask(List<RPPDTaskInfo> taskInfos, final int retryCount, final boolean isCare)
	{
		// Tasks are handed to the service in batches of at most 100
		List<RPPDTaskInfo> infos = new ArrayList<>();
		for (int i = 0; i < taskInfos.size(); i++)
		{
			infos.add(taskInfos.get(i));
			if (infos.size() >= 100)
			{
				List<RPPDTaskInfo> tempInfos = new ArrayList<>(infos);
				this.enqueue(new RPPDServiceManager$5(this, tempInfos, retryCount, isCare));
				infos.clear();
			}
		}

		this.enqueue(new RPPDServiceManager$6(this, infos, retryCount, isCare));
	}

	public void setDMaxTask(final int maxCount)
	{
		this.enqueue(new RPPDServiceManager$7(this, maxCount));
	}

	public void setWifiOnly(final boolean isWifi, final boolean networkOption, final boolean extraNetworkOption)
	{
		this.enqueue(new RPPDServiceManager$8(this, isWifi, networkOption, extraNetworkOption));
	}

	public void restoredDTaskInfoList(final List<RPPDTaskInfo> taskInfos, final List<String> names)
	{
		this.enqueue(new RPPDServiceManager$9(this, taskInfos, names));
	}

	public void changeDTaskSourceType(final long session, final int type)
	{
		this.enqueue(new RPPDServiceManager$10(this, session, type));
	}

	public void changeDTaskScheduleType(final long session, final boolean isEnabled)
	{
		this.enqueue(new RPPDServiceManager$11(this, session, isEnabled));
	}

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
				this.enqueue(new RPPDServiceManager$13(this, tempInfos));
				infos.clear();
			}
		}

		this.enqueue(new RPPDServiceManager$14(this, infos));
	}

	public void stopAllRunningDTask()
	{
		this.enqueue(new RPPDServiceManager$15(this));
	}

	public void exit()
	{
		this.unregisterCallback(RPPDTaskInfoManager.getInstance().taskEventCallback);
		this.unbindService();
	}

	public static void onExit(boolean isStop)
	{
		if (instance != null)
		{
			if (isStop)
				getInstance().stopAllRunningDTask();

			instance = null;
		}

	}

	final boolean bindService()
    {
        boolean success = false;
        try
        {
            if (service == null)
            {
                AppRuntime.removeCallbacks(this.bindTimeoutTask);
                AppRuntime.postDelayed(this.bindTimeoutTask, 15000L);
                Context context = AppRuntime.getAppContext().getApplicationContext();
                Intent intent = new Intent(context, RPPDBindService.class);
                if (!context.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE))
                    return false;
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

	abstract class PendingTask implements Runnable
	{

        int retryCount = 0;
        boolean needsRetry = false;

        @Override
        public void run()
		{
            RPPDServiceManager.this.pendingTasks.addLast(this);
            if (RPPDServiceManager.this.isServiceConnected())
                RPPDServiceManager.this.runNextPendingTask();
        }

        public void execute()
        {
            try
            {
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
}
