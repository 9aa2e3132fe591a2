/*
 * Holds one cached thread pool, created when the class loads, and returns that same instance from
 * all three getters.
 */
package com.pp.sdk.foundation.d;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 共享的后台线程池
 */
public class ExecutorProvider {

    /**
     * A cached pool starts threads on demand and reuses idle ones, so every caller shares the same
     * threads.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public static ExecutorService getExecutor() {
        return executor;
    }

    public static ExecutorService getDefaultExecutor() {
        return executor;
    }

    public static ExecutorService getInstance() {
        return executor;
    }
}
