package com.pp.sdk.downloader.manager;

import android.os.RemoteException;

class RPPDServiceManager$15 extends RPPDServiceManager.PendingTask
{
	final RPPDServiceManager manager;
	
	RPPDServiceManager$15(RPPDServiceManager manager)
	{
		manager.super();
		this.manager = manager;
	}

	@Override
	public void invokeRemote() throws RemoteException
	{
		manager.service.stop();
	}
}
