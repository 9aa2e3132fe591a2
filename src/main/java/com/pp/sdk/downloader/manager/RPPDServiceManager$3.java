package com.pp.sdk.downloader.manager;

import android.os.RemoteException;

class RPPDServiceManager$3 extends RPPDServiceManager.PendingTask
{
	final RPPDServiceManager manager;
	final long taskId;

	RPPDServiceManager$3(RPPDServiceManager manager, long taskId)
	{
		manager.super();
		this.manager = manager;
		this.taskId = taskId;
	}

	@Override
	public void invokeRemote() throws RemoteException
	{
		manager.service.deleteTask(taskId);
	}
}
