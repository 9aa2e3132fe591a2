/*
 * Wraps a list of PPUpdateAppBean entries under the JSON key content.
 */
package com.pp.sdk.ajs.bean;

import com.pp.sdk.bean.PPUpdateAppBean;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PPAjsUpdateAppsBean {

	@SerializedName("content")
	public List<PPUpdateAppBean> content;
}
