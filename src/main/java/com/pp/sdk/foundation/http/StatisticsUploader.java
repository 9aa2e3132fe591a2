/*
 * Uploads log entries one at a time on a serial executor. Each log is initialized, rendered to
 * text, and posted to the log upload URL using HttpSender's packed, gzip-compressed form. Both
 * callbacks do nothing, so a failed upload is not retried.
 */
package com.pp.sdk.foundation.http;

import com.pp.sdk.config.ServerUrls;
import com.pp.sdk.bean.PPBaseLog;
import com.pp.sdk.foundation.d.SerialExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatisticsUploader implements HttpSender.ResponseCallback{

	private static volatile StatisticsUploader instance;
	private List<PPBaseLog> logs;
	private static SerialExecutor uploadExecutor = new SerialExecutor();

	private StatisticsUploader(){
		logs = new ArrayList<PPBaseLog>();
	}

	private static void ensureInstance(){
		if(instance == null){
			synchronized (StatisticsUploader.class) {
				if(instance == null){
					instance = new StatisticsUploader();
				}
			}
		}
	}

	/**
	 * The log's asyncInitial and generateLog run on the executor thread, not on the caller's
	 * thread.
	 */
	public static void upload(final PPBaseLog log){
		ensureInstance();
		uploadExecutor.execute(new Runnable() {
			@Override
			public void run() {
				log.asyncInitial();
				instance.sendLog(log);
			}
		});
	}

	private void sendLog(PPBaseLog log){
		StringBuilder baseLog = log.generateLog();
		String content = baseLog.toString();
		Map<String, Object> params = buildParams(content);

		final String url = ServerUrls.getLogUploadUrl();
		HttpSender.post(url, params, this);
	}

	private Map<String, Object> buildParams(String content) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("fileContent", content);
		params.put("type", "PP_Android_Mobile_SDK");
		params.put("autoComplete", 1);
		// This flag selects HttpSender's compressed, PacketCodec-packed body and form content
		// type; HttpSender removes it before sending.
		params.put("key_need_m9", true);
		return params;
	}

	@Override
	public void onSuccess(Map<String, Object> params,byte[] result) {
	}

	@Override
	public void onError(Map<String, Object> params,int code) {
	}

}
