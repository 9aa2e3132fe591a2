/*
 * Defines integer codes 0 to 3 for UI pages alongside a TARGET string; DEFAULT reuses HOME, so
 * both equal 1.
 */
package com.pp.sdk;

public interface UiTarget {

    public String TARGET = "target";

    /** 全部下载页. */
    public static final int DOWNLOAD = 0;

    /** 悦享首页页面. */
    public static final int HOME = 1;

    /** 软件更新页面. */
    public static final int UPDATE = 2;

    /** 应用的信息介绍 详情页面. */
    public static final int DETAIL = 3;

    /** 默认页面,就是悦享首页. */
    public static final int DEFAULT = HOME;
}
