/*
 * Generic callback that receives a single result value of type T.
 */
package com.pp.sdk.task;

/**
 * 异步结果回调
 */
public interface Callback<T> {

    void onResult(T result);
}
