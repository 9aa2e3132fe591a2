/*
 * Subclasses supply create(). obtain takes an idle object from the head of the deque or creates a
 * new one, and recycle pushes onto that same head. The most recently recycled object is therefore
 * reused first, and trim also discards from the head. For example, with maxSize 4, trimSize 1 and
 * four idle objects, trim polls three of them and keeps the oldest.
 */
package com.pp.sdk.foundation.pool;

import java.util.ArrayDeque;

/**
 * 线程安全的对象池：最多保留maxSize个空闲对象，trim后保留trimSize个
 */
public abstract class ObjectPool<T> {

    private final ArrayDeque<T> idle = new ArrayDeque<T>();
    private final int maxSize;
    private final int trimSize;

    public ObjectPool(int maxSize, int trimSize) {
        this.maxSize = maxSize;
        this.trimSize = trimSize;
    }

    protected abstract T create();

    public synchronized T obtain() {
        T t = idle.poll();
        return t != null ? t : create();
    }

    /**
     * Once maxSize idle objects are held, a recycled object is dropped; ArrayDeque rejects null
     * with a NullPointerException.
     */
    public synchronized void recycle(T t) {
        if (idle.size() < maxSize) {
            idle.push(t);
        }
    }

    public synchronized void trim() {
        while (idle.size() > trimSize) {
            idle.poll();
        }
    }
}
