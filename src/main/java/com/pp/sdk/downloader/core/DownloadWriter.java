/*
 * Runs one background thread that writes downloaded data for every task. Producers take 64 KiB
 * arrays from getBuffer, fill them and hand them to enqueueWrite, which wraps each array in a
 * pooled DataBlock and puts it on a bounded queue. The thread takes blocks in order, calls each
 * block's callback, then returns the block and its data array to their pools, so a buffer must not
 * be touched after it is enqueued. startWriter must run before getInstance returns anything but
 * null, and scheduleTrim later shrinks both pools.
 */
package com.pp.sdk.downloader.core;

import android.os.Handler;

import com.pp.sdk.foundation.pool.ObjectPool;

import java.util.LinkedList;

/**
 * DownloadWriter
 * <p>
 * 下载写文件类，所有的下载任务，都共用一个DownloadWriter线程。<br />
 * 
 */
public final class DownloadWriter extends Thread {

    /** 写线程实例。*/
    private static DownloadWriter instance;

    /** 下载数据块组成队列。*/
    private BlockingQueue<DataBlock> queue = new BlockingQueue<DataBlock>(100);

    /**
     * 是否正在运行。
     */
    private boolean running = true;

    /**
     * 读写文件时使用的字节对象池。
     */
    private final ObjectPool<byte[]> bufferPool = new ObjectPool<byte[]>(30, 10) {

        @Override
        protected byte[] create() {
            // Each pooled buffer holds 64 * 1024 = 65,536 bytes; callers pass the filled length
            // separately as size.
            return new byte[64 * 1024];
        }
    };

    /**
     * 写线程使用的对象池。
     */
    private final ObjectPool<DataBlock> blockPool = new ObjectPool<DataBlock>(30, 10) {
        @Override
        protected DataBlock create() {
            return new DataBlock();
        }
    };

    /**
     * 私有构造函数。
     */
    private DownloadWriter() {

    }

    /**
     * 获得一个byte数组对象
     * 
     * @return 缓冲区
     */
    public final byte[] getBuffer() {
        return bufferPool.obtain();
    }

    /**
     * 启动写线程。
     */
    public static void startWriter() {
        // Each call creates and starts a new thread and replaces the stored instance.
        instance = new DownloadWriter();
        instance.start();
    }

    /**
     * 获得DownloadWriter实例。
     * 
     * @return 实例对象
     */
    public static DownloadWriter getInstance() {
        return instance;
    }

    /**
     * 加入数据块。
     * 
     * @param segTask 任务
     * @param writer 文件写入操作类
     * @param buffer 数据快对象
     * @param size 数据确切大小
     * @param offset 偏移量
     * @throws InterruptedException 异常
     */
    public void enqueueWrite(SegmentWorker segTask, DataBlock.BlockWriter writer,
            byte[] buffer, int size, long offset) throws InterruptedException {
        DataBlock db = blockPool.obtain();
        db.init(segTask, writer, buffer, size, offset, false);
        // Blocks the calling download thread while 100 blocks are already queued, which limits how
        // far downloading can run ahead of disk writes.
        queue.put(db);
    }

    /**
     * 加入结束写，使用非阻塞的offer。
     * 
     * @param writer 文件写入操作类
     */
    public void enqueueClose(DataBlock.BlockWriter writer) {
        DataBlock db = blockPool.obtain();
        db.init(null, writer, null, 0, -1, true);
        // offer ignores capacity, so a close request is queued even when the queue is full, and
        // the caller never waits.
        queue.offer(db);
    }

    @Override
    public void run() {
        while (running) {
            try {
                DataBlock db = queue.take();
                // Blocks are handled strictly in queue order, so a close enqueued after a writer's
                // data blocks runs after them.
                db.callback.onBlock(db);
                if (db.data != null) {
                    // Close blocks carry no data array, so only data blocks return a buffer to the
                    // pool.
                    bufferPool.recycle(db.data);
                }
                blockPool.recycle(db);
            } catch (InterruptedException e) {
                // An interrupt is only logged; the loop keeps going while running is true.
                e.printStackTrace();
            }
        }
    }

    /**
     * 延迟回收Buffer。
     * 
     * @param handler 处理句柄
     */
    public final void scheduleTrim(Handler handler) {
        // The trim runs on the handler's thread 30,000 ms (30 s) after this call, not on the
        // writer thread.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bufferPool.trim();
                blockPool.trim();
            }
        }, 30000L);
    }

    /**
     * 线程安全队列 T写入对象
     */
    static final class BlockingQueue<T> {
        private final LinkedList<T> items = new LinkedList<T>();

        private final int capacity;

        /**
         * 构造函数。
         * 
         * @param capacity 队列容量
         */
        public BlockingQueue(final int capacity) {
            this.capacity = capacity;
        }

        /**
         * 加入对象，队列满时等待
         * 
         * @param item 加入对象
         * @throws InterruptedException 等待时被中断
         */
        public synchronized void put(final T item) throws InterruptedException {
            while (this.items.size() >= this.capacity) {
                this.wait();
            }

            final int size = this.items.size();
            this.items.add(item);
            if (size == 0) {
                // Only the change from empty to non-empty can have a taker waiting, so other adds
                // skip the wakeup.
                this.notifyAll();
            }
        }

        /**
         * 取得对象，队列空时等待
         * 
         * @return 取得对象
         * @throws InterruptedException 等待时被中断
         */
        public synchronized T take() throws InterruptedException {
            while (this.items.isEmpty()) {
                this.wait();
            }
            final int size = this.items.size();
            final T result = this.items.remove();
            // Only a queue that was full can have put callers waiting. With capacity 100, removing
            // when the size was 100 leaves 99 and wakes them.
            if (size == this.capacity) {
                this.notifyAll();
            }
            return result;
        }

        /**
         * 加入一项（立即返回，无需等待）
         * 
         * @param item 插入对象
         */
        public synchronized void offer(final T item) {
            final int size = this.items.size();
            this.items.add(item);
            if (size == 0) {
                this.notifyAll();
            }
        }
    }
}
