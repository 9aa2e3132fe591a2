/*
 * Describes one downloadable app for Gson, mapping each public field to a key_* JSON name; keys
 * absent from the JSON leave the numeric fields at 0 and strings null.
 */
package com.pp.sdk.ajs.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Shares key names such as key_app_id and key_package_name with the query bean, so the same JSON
 * object can be read as either type.
 */
public class PPAJsDownLoadBean {
	@SerializedName("key_app_id")
	public int appId;
	@SerializedName("key_app_name")
	public String appName;
	@SerializedName("key_tpdata")
	public String tpData;
	@SerializedName("key_icon_url")
	public String iconUrl;
	@SerializedName("key_download_url")
	public String downloadUrl;
	@SerializedName("key_version_name")
	public String versionName;
	@SerializedName("key_curl")
	public String curl;
	@SerializedName("key_vurl")
	public String vurl;
	@SerializedName("key_feedback_param")
	public String feedbackParameter;
	@SerializedName("key_durl")
	public String dfUrl;
	@SerializedName("key_package_name")
	public String packageName;
	@SerializedName("key_version_code")
	public int versionCode;
	@SerializedName("key_res_id")
	public int resId;
	@SerializedName("key_res_type")
	public byte resType;
	@SerializedName("key_iurl")
	public String iurl;
	@SerializedName("key_webapp_position")
	public String webapp_position;
}
