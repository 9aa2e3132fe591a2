/*
 * Single process-wide lock-free queue of Runnables, created when the class loads and reached
 * through getInstance.
 */
package com.pp.sdk.foundation.queue;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 等待执行的任务队列
 */
public class PendingTaskQueue extends ConcurrentLinkedQueue<Runnable> {

    private static final PendingTaskQueue instance = new PendingTaskQueue();

    public static PendingTaskQueue getInstance() {
        return instance;
    }
}
