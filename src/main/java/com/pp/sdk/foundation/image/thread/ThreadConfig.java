/*
 * Derives thread pool sizes from the CPU count: 3 threads on more than two cores (e.g. 8 cores
 * gives 3), otherwise 2. The decode pool uses the same size.
 */
package com.pp.sdk.foundation.image.thread;

/**
 * 线程基础配置
 */
public class ThreadConfig {

    public static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();

    /**
     * 骨干线程池初始大小
     */
    public static final int CORE_POOL_SIZE = CPU_COUNT > 2 ? 3 : 2;
    /**
     * 解码线程初始大小
     */
    public static final int WORK_POOL_SIZE = CORE_POOL_SIZE;
}
