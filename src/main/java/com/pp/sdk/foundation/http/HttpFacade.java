/*
 * Wraps one lazily created HttpTaskManager, built from the application context and a new
 * RequestFactory. It forwards asynchronous and synchronous request execution to that manager.
 */
package com.pp.sdk.foundation.http;

import com.pp.sdk.request.RequestFactory;
import com.pp.sdk.main.AppRuntime;

/****
 * 对底层做包装一下,主要用于初始化HttpTaskManager
 *
 */
public class HttpFacade {
	HttpTaskManager taskManager;
	static volatile HttpFacade instance;
	private HttpFacade(){
		taskManager =  HttpTaskManager.getInstance(AppRuntime.getAppContext(), new RequestFactory());
	}
	
	/**
	 * Uses double-checked locking on the volatile field. The first call reads
	 * AppRuntime.getAppContext() to set up the manager.
	 */
	public static final HttpFacade getInstance(){
		if(instance == null){
			synchronized (HttpFacade.class) {
				if(instance == null){
					instance = new HttpFacade();
				}
			}
		}
		return instance;
	}
	
	public TaskInfo execute(HttpRequest request, HttpTaskManager.ResultListener listener){
		return taskManager.execute(request, listener);
	}
	
	public TaskInfo executeSync(HttpRequest request, HttpTaskManager.ResultListener listener){
		return taskManager.executeSync(request, listener);
	}
}
