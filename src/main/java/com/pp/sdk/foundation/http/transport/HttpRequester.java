/*
 * Abstract HTTP transport: subclasses implement execute to send a byte body to a URL and return
 * its code and bytes as a Response.
 */
package com.pp.sdk.foundation.http.transport;

public abstract class HttpRequester {

    public static class Response {
        /**
         * 响应信息。返回码为 1 表示正确取得返回结果
         */
        int code;
        /**
         * Body bytes, stored as the array passed in.
         */
        byte[] data;

        public Response(int code, byte[] data) {
            this.code = code;
            this.data = data;
        }
    }

    public abstract Response execute(boolean form, String urlString, byte[] content);

    protected abstract int connect(boolean form, String urlString);
}
