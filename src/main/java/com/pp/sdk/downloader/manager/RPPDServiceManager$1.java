package com.pp.sdk.downloader.manager;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.pp.sdk.downloader.aidl.DownloadService;

class RPPDServiceManager$1 implements ServiceConnection
{
	final RPPDServiceManager manager;

	RPPDServiceManager$1(RPPDServiceManager manager)
	{
		this.manager = manager;
	}
	
	@Override
	public void onServiceDisconnected(ComponentName componentName)
	{
		if (manager.isServiceConnected())
		{
			manager.service = null;
			manager.bindService();
		}
	}

	@Override
	public void onServiceConnected(ComponentName componentName, IBinder iBinder)
	{
		manager.service = DownloadService.Stub.asInterface(iBinder);
		manager.registerCallback(RPPDTaskInfoManager.getInstance().taskEventCallback);
		RPPDServiceManager.getInstance().fetchDTaskInfoListIfNeeded();
		RPPDServiceManager.getInstance().runNextPendingTask();
	}
}
