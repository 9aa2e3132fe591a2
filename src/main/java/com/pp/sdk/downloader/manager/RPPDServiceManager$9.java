package com.pp.sdk.downloader.manager;

import android.os.RemoteException;

import java.util.List;

class RPPDServiceManager$9 extends RPPDServiceManager.PendingTask
{
	final RPPDServiceManager manager;
	final List tasks;
	final List names;

	RPPDServiceManager$9(RPPDServiceManager manager, List list, List nameList)
	{
		manager.super();
		this.manager = manager;
		this.tasks = list;
		this.names = nameList;
	}

	@Override
	public void invokeRemote() throws RemoteException
	{
		manager.service.addTasksWithNames(tasks, names);
	}
}
