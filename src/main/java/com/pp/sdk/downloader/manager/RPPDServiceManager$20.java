package com.pp.sdk.downloader.manager;

import android.os.RemoteException;

import java.util.List;

class RPPDServiceManager$20 extends RPPDServiceManager.PendingTask
{
	final RPPDServiceManager manager;
	final List tasks;

	RPPDServiceManager$20(RPPDServiceManager manager, List list)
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
