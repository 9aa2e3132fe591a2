/*
 * Client description serialized under plain JSON keys; every value comes from a field initializer,
 * so each new instance snapshots device ids and SdkConfig values at construction.
 */
package com.pp.sdk.ajs.bean;

import com.google.gson.annotations.SerializedName;
import com.pp.sdk.main.AppRuntime;
import com.pp.sdk.task.DeviceInfo;
import com.pp.sdk.task.SdkConfig;

public class PPAjsClientBean {
	@SerializedName("versionCode")
	public int versionCode = 200;
	@SerializedName("versionName")
	public String versionName = "2.0.0";
	@SerializedName("uuid")
	public String uuid = DeviceInfo.getUuid(AppRuntime.getAppContext());
	@SerializedName("productId")
	public int productId = SdkConfig.code;
	@SerializedName("ch")
	public String ch = SdkConfig.tag;
	@SerializedName("chSrc")
	public String chSrc = SdkConfig.testName;
	@SerializedName("utdid")
	public String utdid = DeviceInfo.getUtdid();
	@SerializedName("aid")
	public String aid = DeviceInfo.getAid();
}
