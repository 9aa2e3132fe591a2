package com.pp.sdk.foundation.http;

import java.util.Map;

/**
 * 向PP server发送请求的基本信息
 * 
 */
public interface HttpRequestInfo {

    /** 请求参数*/
    Map<String, Object> getParams();

    /** 请求命令号*/
    int getCommand();
}
