package com.pp.sdk.downloader.manager;

import android.os.RemoteException;

import com.pp.sdk.downloader.info.RPPDTaskInfo;

class RPPDServiceManager$19 extends RPPDServiceManager.PendingTask
{
	final RPPDServiceManager manager;
	final RPPDTaskInfo taskInfo;

	RPPDServiceManager$19(RPPDServiceManager manager, RPPDTaskInfo rppdTaskInfo)
	{
		manager.super();
		this.manager = manager;
		taskInfo = rppdTaskInfo;
	}

	@Override
	public void invokeRemote() throws RemoteException
	{
		manager.service.addTask(taskInfo);
	}
}
