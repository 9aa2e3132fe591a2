package com.pp.sdk.downloader.manager;

import android.os.RemoteException;

class RPPDServiceManager$4 extends RPPDServiceManager.PendingTask
{
	final RPPDServiceManager manager;
	final long taskId;
	final int priority;
	final boolean enabled;

	RPPDServiceManager$4(RPPDServiceManager manager, long taskId, int priority, boolean enabled)
	{
		manager.super();
		this.manager = manager;
		this.taskId = taskId;
		this.priority = priority;
		this.enabled = enabled;
	}

	@Override
	public void invokeRemote() throws RemoteException
	{
		manager.service.updateTaskState(taskId, priority, enabled);
	}
}
