/*
 * Gson-mapped snapshot of the device, filled by the no-argument constructor from DeviceInfo and
 * the application context at the moment the object is created.
 */
package com.pp.sdk.ajs.bean;

import android.content.Context;
import android.content.res.Configuration;

import com.google.gson.annotations.SerializedName;
import com.pp.sdk.main.AppRuntime;
import com.pp.sdk.task.DeviceInfo;

public class PPAjsPhoneBean {
	@SerializedName("cpu")
	public String cpu;
	@SerializedName("model")
	public String model;
	@SerializedName("rom")
	public int rom;
	@SerializedName("identity")
	public String identity;
	@SerializedName("totalMem")
	public double totalMem;
	@SerializedName("networkEnvironment")
	public String networkEnvironment;
	@SerializedName("networkType")
	public String networkType;
	@SerializedName("resolution")
	public String resolution;
	@SerializedName("operator")
	public int operator;
	@SerializedName("mac")
	public String mac;
	@SerializedName("imei")
	public String imei;
	
	public PPAjsPhoneBean() {
		Context context = AppRuntime.getAppContext();
		// Only the first entry of getCpuInfo's array is kept.
		cpu = DeviceInfo.getCpuInfo()[0];
		model = DeviceInfo.getDeviceModelSafe();
		rom = android.os.Build.VERSION.SDK_INT;
		identity = DeviceInfo.getUuid(AppRuntime.getAppContext());
		// Casting to float before dividing avoids integer division: 4294967296 bytes gives 4.0, in
		// units of 1024^3 bytes.
		totalMem = ((float) DeviceInfo.getTotalMemory(context)) / (1024 * 1024 * 1024);
		networkEnvironment = DeviceInfo.getNetworkTypeName(context);
		networkType = DeviceInfo.getPhoneTypeName(context);
		resolution = DeviceInfo.getScreenSize();
		Configuration conf = context.getResources().getConfiguration();
		// The MNC is zero-padded to two digits and appended to the MCC, so MCC 310 with MNC 5
		// gives "31005", parsed as 31005; a non-numeric result would make parseInt throw
		// NumberFormatException.
		operator = Integer.parseInt(DeviceInfo.getMcc(conf) + String.format("%02d", DeviceInfo.getMnc(conf)));
		mac = DeviceInfo.getMacAddress(context);
		imei = DeviceInfo.getDeviceIdSafe(context);
	}

}
