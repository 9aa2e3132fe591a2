/*
 * Gson-mapped record of one app entry, with each public field bound to a key_-prefixed JSON name.
 */
package com.pp.sdk.ajs.bean;

import com.google.gson.annotations.SerializedName;

public class PPAJsAppsBean{
	@SerializedName("key_app_id")
	public int appId;
	@SerializedName("key_res_name")
	public String resName;
	@SerializedName("key_tpdata")
	public String tpData;
	@SerializedName("key_version_id")
	public int versionId;
	@SerializedName("key_version_code")
	public int versionCode;
	@SerializedName("key_package_name")
	public String packageName;
	@SerializedName("key_res_type")
	public byte resType;
}
