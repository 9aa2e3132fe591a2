/*
 * Carries an error code and an optional tips string for the caller when a request fails.
 */
package com.pp.sdk.foundation.http.data;

/**
 * <pre>
 * 发生错误后回调给上层的实例
 */
public class HttpError extends RootData {

    private String tips;
    public final int errorCode;

    public HttpError(int errorCode) {
        this.errorCode = errorCode;
    }

    public HttpError(int errorCode, String tips) {
        this.errorCode = errorCode;
        this.tips = tips;
    }

    @Override
    public String toString() {
        // Prints the code in hex, so an errorCode of 255 shows as ff.
        return "PPErrorData [errorCode=" + Integer.toHexString(errorCode) + ",tips = " + tips + "]";
    }
}
