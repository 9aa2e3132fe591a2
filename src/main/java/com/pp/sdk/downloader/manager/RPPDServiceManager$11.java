package com.pp.sdk.downloader.manager;

import android.os.RemoteException;

class RPPDServiceManager$11 extends RPPDServiceManager.PendingTask
{
	final RPPDServiceManager manager;
	final long taskId;
	final boolean enabled;

	RPPDServiceManager$11(RPPDServiceManager manager, long taskId, boolean enabled)
	{
		manager.super();
		this.manager = manager;
		this.taskId = taskId;
		this.enabled = enabled;
	}

	@Override
	public void invokeRemote() throws RemoteException
	{
		manager.service.setTaskEnabled(taskId, enabled);
	}
}
