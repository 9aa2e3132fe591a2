/*
 * Gson bean for an error code and message under error_code and error_message.
 */
package com.pp.sdk.ajs.bean;

import com.google.gson.annotations.SerializedName;

public class PPAjsErrorBean {

	@SerializedName("error_code")
	public int mErrorCode;
	
	@SerializedName("error_message")
	public String mErrorMessage;
}
