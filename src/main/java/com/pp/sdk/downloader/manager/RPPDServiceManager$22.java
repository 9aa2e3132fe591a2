package com.pp.sdk.downloader.manager;

import android.os.RemoteException;

class RPPDServiceManager$22 extends RPPDServiceManager.PendingTask
{
	final RPPDServiceManager manager;
	final long taskId;

	RPPDServiceManager$22(RPPDServiceManager manager, long taskId)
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
