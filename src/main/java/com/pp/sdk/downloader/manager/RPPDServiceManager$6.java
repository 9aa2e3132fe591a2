package com.pp.sdk.downloader.manager;

import android.os.RemoteException;

import java.util.List;

class RPPDServiceManager$6 extends RPPDServiceManager.PendingTask
{
	final RPPDServiceManager manager;
	final List tasks;
	final int priority;
	final boolean enabled;

	RPPDServiceManager$6(RPPDServiceManager manager, List list, int priority, boolean enabled)
	{
		manager.super();
		this.manager = manager;
		this.tasks = list;
		this.priority = priority;
		this.enabled = enabled;
	}

	@Override
	public void invokeRemote() throws RemoteException
	{
		manager.service.updateTasks(tasks, priority, enabled);
	}
}
