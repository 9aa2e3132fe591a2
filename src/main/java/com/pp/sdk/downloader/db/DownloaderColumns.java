/*
 * Declares two fixed lists of column names for stored download tasks. One holds the task's
 * package, URLs, request settings and feedback actions. The other holds extra settings such as
 * retry count, thread count, timeout and install flags.
 */
package com.pp.sdk.downloader.db;

public interface DownloaderColumns {
	public static final String[] TASK_COLUMNS = new String[] {
			"package_name",
			"version_name",
			"original_url", //原始的url
			"request_headers",
			"real_patch_url", //用来下载补丁的url
			"real_orignal_url", // 原始的url
			"request_method",
			"post_content",
			"broadcast_type",
			"f",
			"action_feedback_start_download",    //开始下载
			"action_feedback_download_finish",   //下载完成
			"action_feedback_install_finish",   //安装完成
			"action_feedback_parameter",
			"appId",
			"app_md5"
	};

	public static final String[] EXTRA_COLUMNS = new String[] {
			"action_type",
			"retry_cnt",
			"schedule_type",
			"show_type",
			"thread_cnt",
			"version_code",
			"res_id",
			"ratio",
			"request_type",
			"request_timeout",
			"event_id",
			"is_update_task", // 是否为升级任务
			"is_action_feedback", // 是否需要行为回报
			"is_install_finished" // 该版本是否已完成安装
	};
}
