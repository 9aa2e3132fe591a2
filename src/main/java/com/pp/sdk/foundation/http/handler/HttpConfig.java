/*
 * Maps a request to the DataHandler that encodes and parses it.
 */
package com.pp.sdk.foundation.http.handler;

import com.pp.sdk.foundation.http.HttpRequestInfo;

/**
 * <p>
 * 将各command与通信数据的解析关联起来
 * </p>
 *
 */
public interface HttpConfig {

    DataHandler createHandler(HttpRequestInfo httpRequestInfo);

}
