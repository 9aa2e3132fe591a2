/*
 * Holds shared downloader settings as interface constants: task limits, per-mode thread counts,
 * delays, retry and timeout values, request method names, page size, a host and launch codes.
 * Thread counts derive from MAX_TASK_CNT, so with 3 the double-task count is 2 and the group count
 * is 3; changing the maximum shifts both.
 */
package com.pp.sdk.downloader.tag;

/**
 * 配置相关的常量
 */
public interface RPPConfigTag {

    // 最大任务个数
    static final int MAX_TASK_CNT = 3;
    // 默认任务个数
    static final int DEFAULT_TASK_CNT = 2;
    // 250 毫秒
    static final int POST_COMPLETED_DELAY = 250;
    // 进度比例
    static final float MIN_PROGRESS_RATIO = 0.7f;
    // 进度比例
    static final float MAX_PROGRESS_RATIO = 0.9f;
    // 线程数 单个任务
    static final int SINGLE_TASK_THREAD_CNT = 1;
    // 线程数 两个任务
    static final int DOUBLE_TASK_THREAD_CNT = MAX_TASK_CNT - 1;
    // 线程数 多任务
    static final int GROUP_TASK_THREAD_CNT = MAX_TASK_CNT;
    // 无网络延时
    static final int NO_NETWORK_DELAY_TIME = 20000;
    // 默认连接失败重试次数
    static final int DEFAULT_RETRY_CNT = 10;
    // 连接失败重试间隔
    static final int RETRY_CNT_TIME = 3;
    // 连接超时时间
    static final int CONNECT_TIME_OUT = 10;
    // 读取超时时间
    static final int READ_TIME_OUT = 20;

    /**
     * Method names are upper case, as HTTP spells them.
     */
    static final String REQUEST_POST_METHOD = "POST";
    static final String REQUEST_GET_METHOD = "GET";
    //每页数量
    static final int PAGE_COUNT = 100;
    /**
     * Though declared without final, an interface field is implicitly public static final, so this
     * host cannot be reassigned.
     */
    static String PP_HTTPS_HOST = "https://downloads.example";

    /**
     * Nested interface constants, 0 to 2, each distinct.
     */
    interface LaunchCode {
        int LAUNCH_CODE_DEFAULT = 0;
        int LAUNCH_CODE_RESTORED_HIGH_DOWNLOADER = 1;
        int LAUNCH_CODE_RESTORED_PP_DOWNLOADER = 2;

    }
}
