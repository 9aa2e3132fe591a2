/*
 * Gson target holding a subset of the download bean's fields under identical key_* names; it drops
 * curl, vurl, dfUrl, iurl and the feedback parameter.
 */
package com.pp.sdk.ajs.bean;

import com.google.gson.annotations.SerializedName;

public class PPAJsQuaryBean {
	@SerializedName("key_app_id")
	public int appId;
	@SerializedName("key_tpdata")
	public String tpData;
	@SerializedName("key_package_name")
	public String packageName;
	@SerializedName("key_version_name")
	public String versionName;
	@SerializedName("key_version_code")
	public int versionCode;
	@SerializedName("key_app_name")
	public String appName;
	@SerializedName("key_icon_url")
	public String iconUrl;
	@SerializedName("key_download_url")
	public String downloadUrl;
	@SerializedName("key_webapp_position")
	public String webapp_position;
	/**
	 * Declared as byte, the same type the download bean uses for this key.
	 */
	@SerializedName("key_res_type")
	public byte resType;
	@SerializedName("key_res_id")
	public int resId;
}
