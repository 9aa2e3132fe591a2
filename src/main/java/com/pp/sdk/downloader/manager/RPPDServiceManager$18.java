package com.pp.sdk.downloader.manager;

import android.os.RemoteException;

class RPPDServiceManager$18 extends RPPDServiceManager.PendingTask
{
	final RPPDServiceManager manager;
	
	RPPDServiceManager$18(RPPDServiceManager manager)
	{
		manager.super();
		this.manager = manager;
	}

	@Override
	public void invokeRemote() throws RemoteException
	{
		manager.service.start();
	}
}
