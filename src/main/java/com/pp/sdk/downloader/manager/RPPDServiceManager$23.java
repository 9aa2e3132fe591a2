package com.pp.sdk.downloader.manager;

import android.os.RemoteException;

class RPPDServiceManager$23 extends RPPDServiceManager.PendingTask
{
	final RPPDServiceManager manager;
	final long taskId;

	RPPDServiceManager$23(RPPDServiceManager manager, long taskId)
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
