/*
 * Gson bean naming a package and class plus a free-form extra map.
 */
package com.pp.sdk.ajs.bean;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class PPAjsStartActivityBean {
	@SerializedName("key_package_name")
	public String packageName;
	@SerializedName("key_class_name")
	public String className;
	/**
	 * Gson's default Object handling turns JSON numbers here into Double and nested objects into
	 * maps.
	 */
	@SerializedName("key_extra")
	public Map<String, Object> extra;
}
