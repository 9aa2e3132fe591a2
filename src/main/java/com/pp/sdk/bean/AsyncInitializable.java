/*
 * Declares an asynchronous initialization step and a conversion to string form.
 */
package com.pp.sdk.bean;

/**
 *预初始化序列化字段，同时需要异步初始化
 */
public interface AsyncInitializable {
    void asyncInitial();

    String serialize();
}
