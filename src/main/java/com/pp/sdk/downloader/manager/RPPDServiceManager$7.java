package com.pp.sdk.downloader.manager;

import android.os.RemoteException;

class RPPDServiceManager$7 extends RPPDServiceManager.PendingTask
{
	final RPPDServiceManager manager;
	final int maxCount;

	RPPDServiceManager$7(RPPDServiceManager manager, int maxCount)
	{
		manager.super();
		this.manager = manager;
		this.maxCount = maxCount;
	}

	@Override
	public void invokeRemote() throws RemoteException
	{
		manager.service.setMaxTaskCount(maxCount);
	}
}
