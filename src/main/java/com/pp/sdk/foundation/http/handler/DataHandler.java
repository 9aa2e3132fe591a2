/*
 * Describes, for one request, how to build the URL and post body and how to parse the reply bytes
 * into RootData; the command id and params are read once from HttpRequestInfo at construction.
 */
package com.pp.sdk.foundation.http.handler;

import com.pp.sdk.foundation.http.HttpRequestInfo;
import com.pp.sdk.foundation.http.data.RootData;

import java.util.Map;

/**
 * <pre>
 * 请求数据的处理器
 */
public abstract class DataHandler {

    protected final int commandId;

    protected final Map<String, Object> args;

    public DataHandler(HttpRequestInfo httpRequestInfo) {
        this.commandId = httpRequestInfo.getCommand();
        Map<String, Object> args = httpRequestInfo.getParams();
        // A request without params fails here with NullPointerException, so subclasses can use
        // args without null checks.
        if (args == null) {
            throw new NullPointerException("the http request args can't be null");
        }
        this.args = args;
    }

    /**
     * 请求的路径
     */
    public abstract String getUrl();

    /**
     * 解析请求返回的数据
     * @param buf 请求返回的数据
     */
    public abstract RootData parseResponse(byte[] buf);

    /**
     * 将请求参数编码
     */
    public abstract byte[] getPostData();

    /**
     * 是否以表单方式提交
     */
    public boolean isForm() {
        return false;
    }

    /**
     * 此命令请求是否是可缓存的<br>
     * 默认不设置为可缓存
     */
    public boolean isCacheable() {
        return false;
    }
}
