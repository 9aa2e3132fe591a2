/*
 * Gson-mapped log record whose string fields all default to empty and are written after the base
 * log's content in two forms. generateLog appends raw values in a fixed order, each followed by a
 * backtick. generatePrintLog appends name=value pairs with the same separator.
 */
package com.pp.sdk.ajs.bean;

import com.pp.sdk.bean.PPBaseLog;
import com.google.gson.annotations.SerializedName;

public class PPAjsLog extends PPBaseLog{

	@SerializedName("key_log_logtype")
	public String logtype = "";
	@SerializedName("key_log_action")
	public String action = "";
	@SerializedName("key_log_app_id")
	public String resId = "";
	@SerializedName("key_app_name")
	public String resName = "";
	@SerializedName("key_log_module")
	public String module = "";
	@SerializedName("key_log_page")
	public String page = "";
	@SerializedName("key_log_restype")
	public String resType = "";
	@SerializedName("key_log_ck_url")
	public String clickTarget = "";
	@SerializedName("key_log_position")
	public String position = "";
	@SerializedName("key_log_keyword")
	public String searchKeyword = "";
	public String f = "";
    @SerializedName("key_log_packid")
	public String packId = "";

	public PPAjsLog(){}
	
	/**
	 * Arguments are stored as given; a null one is written as the text "null" in both log forms,
	 * because StringBuilder.append writes null references that way.
	 */
	public PPAjsLog(String logtype, String action, String resId, String resName,
			String module, String page, String resType, String clickTarget, String position,
			String searchKeyword,String packId) {
		super();
		this.logtype = logtype;
		this.action = action;
		this.resId = resId;
		this.resName = resName;
		this.module = module;
		this.page = page;
		this.resType = resType;
		this.clickTarget = clickTarget;
		this.position = position;
		this.searchKeyword = searchKeyword;
		this.packId = packId;
	}



	@Override
	public StringBuilder generateLog() {
		StringBuilder builder = super.generateLog();
		// Field order here differs from declaration order: logtype, action, module, page,
		// clickTarget, resType, position, resId, resName, searchKeyword, f, packId, with a
		// backtick after the last one too.
		builder.append(logtype).append("`").append(action)
				.append("`").append(module).append("`")
				.append(page).append("`").append(clickTarget)
				.append("`").append(resType).append("`")
				.append(position).append("`")
				.append(resId).append("`").append(resName)
				.append("`").append(searchKeyword)
				.append("`").append(f).append("`")
                .append(packId).append("`");
		return builder;
	}

	@Override
	public StringBuilder generatePrintLog() {
		StringBuilder builder = super.generatePrintLog();
		// Unlike generateLog, packId comes before f here, and clickTarget, resId and resName are
		// printed under the labels ck_url, app_id and app_name.
		builder.append("logtype=").append(logtype).append("`")
				.append("action=").append(action).append("`")
				.append("module=").append(module).append("`")
				.append("page=").append(page).append("`")
				.append("ck_url=").append(clickTarget).append("`")
				.append("resType=").append(resType).append("`")
				.append("position=").append(position).append("`")
				.append("app_id=").append(resId).append("`")
				.append("app_name=").append(resName).append("`")
				.append("keyword=").append(searchKeyword).append("`")
                .append("packId=").append(packId).append("`")
				.append("f=").append(f).append("`");
		return builder;
	}
}
