/*
 * Holds one request's command number, parameters, and caching, retry and signing settings, and
 * derives a cache key from the command and parameters. The strategy methods return fixed defaults:
 * not a batch, no sub-requests, no reporting to sub-requests, and a group id taken from the
 * parent's groupKey when a parent is set.
 */
package com.pp.sdk.foundation.http;

import com.pp.sdk.foundation.codec.DigestUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

public class HttpRequest implements HttpRequestInfo {
    private String cacheKey;
    public int groupId = -1;
    /** 指明为哪个请求 */
    public int command = -1;
    /** 一个组*/
    public int groupKey = -1;
    private Map<String, Object> params;
    public int maxAttempts = 2;
    //默认不缓存
    public long cacheTime = 0;
    public boolean useCache = false;
	//默认需要签名
	public boolean signed = true;
	private HttpRequest parent;
	//请求数据长度
	public int requestLength;
	//响应数据长度
	public int responseLength;
	/* --------------------------------------------------------*/
	/* 以下为PP业务层参数,底层建议尽量不要浅入*/
	/* --------------------------------------------------------*/
    public int responseType = -1;
    public byte protocolVersion = 1;

    public HttpRequest() {
    	params = new HashMap<String, Object>();
    }
    
    /**
     * Null keys or values are rejected with IllegalArgumentException. Returns this so calls can be
     * chained.
     */
    public HttpRequest putParam(String k,Object v){
    	if(k == null || v == null){
    		throw new IllegalArgumentException("the key or value can't be null key="+k+",value="+v);
    	}
    	params.put(k,v);
    	return this;
    }
    
    @Override
    public Map<String, Object> getParams() {
        return params;
    }

    /**
     * Computed once under the object's lock and reused afterwards. The input is the command
     * followed by "-key-value" for each entry, then digested; for example, command 5 with {a=1}
     * digests "5-a-1". Entry order follows HashMap iteration, and params added after the first
     * call no longer change the key.
     */
    public String getCacheKey() {
        if(cacheKey != null){
        	return cacheKey;
        }
    	synchronized (this) {
    		if(cacheKey != null){
    			return cacheKey;
    		}
    		StringBuilder sb = new StringBuilder(params.size() * 20);
    		sb.append(command);
		    for (Entry<String, Object> entry:params.entrySet()) {
		        sb.append('-').append(entry.getKey()).append('-').append(entry.getValue());
		    }
		    cacheKey = DigestUtil.digest(sb.toString());
		}
	    return cacheKey;
    }

    @Override
    public int getCommand() {
        return command;
    }

    //以下为策略方法的实现
    //默认返回false
    public boolean isBatch(){
    	return false;
    }
    
    public HttpRequestInfo getSubRequest(int index) {
        return null;
    }

    public int getSubRequestCount() {
        return 0;
    }
    
    //有父请求时返回父请求的groupKey,否则返回自身的groupKey
    public int getGroupId(){
    	return parent != null ? parent.groupKey : groupKey;
    }
    
    public boolean reportsToSubRequests(){
    	return false;
    }
}
