/*
 * Gson bean carrying an app's id, package, target state, version id and size string.
 */
package com.pp.sdk.ajs.bean;

import com.google.gson.annotations.SerializedName;

public class PPAjsDataChangeBean {
	@SerializedName("key_app_id")
	public int appId;
	/**
	 * Defaults to empty, and a JSON object without this key keeps the empty string.
	 */
	@SerializedName("key_tpdata")
	public String tpData = "";
	@SerializedName("key_package_name")
	public String packageName;
	@SerializedName("key_target_state")
	public int targetState;
	@SerializedName("key_version_id")
	public int versionId;
	@SerializedName("key_size")
	public String size;
}
