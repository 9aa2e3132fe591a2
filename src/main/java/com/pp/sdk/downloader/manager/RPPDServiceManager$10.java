package com.pp.sdk.downloader.manager;

import android.os.RemoteException;

class RPPDServiceManager$10 extends RPPDServiceManager.PendingTask
{
	final RPPDServiceManager manager;
	final long taskId;
	final int priority;
	
	RPPDServiceManager$10(RPPDServiceManager manager, long taskId, int priority)
	{
		manager.super();
		this.manager = manager;
		this.taskId = taskId;
		this.priority = priority;
	}

	@Override
	public void invokeRemote() throws RemoteException
	{
		manager.service.setTaskPriority(taskId, priority);
	}
}
