package com.pp.sdk.downloader.manager;

import android.os.RemoteException;

class RPPDServiceManager$8 extends RPPDServiceManager.PendingTask
{
	final RPPDServiceManager manager;
	final boolean wifiOnly;
	final boolean networkOption;
	final boolean extraNetworkOption;

	RPPDServiceManager$8(RPPDServiceManager manager, boolean isWifi, boolean networkOption, boolean extraNetworkOption)
	{
		manager.super();
		this.manager = manager;
		this.wifiOnly = isWifi;
		this.networkOption = networkOption;
		this.extraNetworkOption = extraNetworkOption;
	}

	@Override
	public void invokeRemote() throws RemoteException
	{
		manager.service.setNetworkConfig(wifiOnly, networkOption, extraNetworkOption);
	}
}
