/*
 * Blocking deque whose offerTask calls offerFirst, so it returns false instead of blocking when
 * the deque is full.
 */
package com.pp.sdk.foundation.concurrent;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * 线程池的工作队列，offerTask把任务放到队首，最新的任务最先执行
 */
public class TaskQueue<E> extends LinkedBlockingDeque<E> {

    public boolean offerTask(E e) {
        return offerFirst(e);
    }
}
