/*
 * Base for parsed server replies; both checks answer false unless a subclass overrides them.
 */
package com.pp.sdk.foundation.http.data;

/**
 * <pre>
 * 服务器返回的数据实例
 */
public abstract class HttpResponse extends RootData {

    public boolean isSuccess() {
        return false;
    }

    public boolean isEmpty() {
        return false;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
