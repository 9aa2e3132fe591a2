/*
 * Holds one static HttpConfig and uses it to make a DataHandler for each request;
 * setHandlerProvider must be called before getHandler.
 */
package com.pp.sdk.foundation.http.handler;

import com.pp.sdk.foundation.http.HttpRequestInfo;

/**
 * <pre>
 * 分包处理工厂
 */
public class HttpInitializer {

    private static HttpConfig handlerProvider;

    public static void setHandlerProvider(HttpConfig handlerProvider) {
        HttpInitializer.handlerProvider = handlerProvider;
    }

    /**
     * Throws NullPointerException when no provider is set or the provider returns null, so a
     * returned handler is never null.
     */
    public static DataHandler getHandler(HttpRequestInfo httpRequestInfo) {
        int commandId = httpRequestInfo.getCommand();
        DataHandler dataHandler = null;
        if (handlerProvider == null) {
            throw new NullPointerException("must call setResTypeHandler to init the factory");
        }
        dataHandler = handlerProvider.createHandler(httpRequestInfo);
        if (dataHandler != null) {
            return dataHandler;
        }
        throw new NullPointerException("this data handler can't be null，" + "commandId=" + commandId);
    }

}
