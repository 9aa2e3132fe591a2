/*
 * Plain static fields, shared across the process without synchronization, holding the channel tag,
 * test name and numeric code.
 */
package com.pp.sdk.task;

/**
 * 渠道配置，由SettingsLoader填写；code为-1表示未初始化
 */
public class SdkConfig {

    public static String tag;

    public static String testName;

    public static int code = -1;
}
