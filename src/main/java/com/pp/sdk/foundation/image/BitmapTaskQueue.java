/*
 * Work queue for image workers. BitmapLoadTask items are enqueued through offerTask, and other
 * items through the plain offer. take and poll discard cancelled BitmapLoadTask items, so workers
 * never start them.
 */
package com.pp.sdk.foundation.image;

import com.pp.sdk.foundation.concurrent.TaskQueue;

import java.util.concurrent.TimeUnit;

/**
 * 图片加载的工作队列, 取出任务时会跳过已被cancel的Bitmap加载Task
 * 
 * 
 */
public class BitmapTaskQueue<E> extends TaskQueue<E> {

    @Override
    public boolean offer(E e) {

        if (e instanceof BitmapLoadTask) {
            BitmapLoadTask task = (BitmapLoadTask) e;
            if (task.isSkipMemory()) {

            }
            return offerTask(e);

        } else {
            return super.offer(e);
        }
    }

    @Override
    public E take() throws InterruptedException {
        E e = super.take();

        // Keeps blocking until a task that is not cancelled (or a non-image item) arrives.
        while (e instanceof BitmapLoadTask && ((BitmapLoadTask) e).isCancelled()) {
            e = super.take();
        }

        return e;
    }

    @Override
    public E poll(long timeout, TimeUnit unit) throws InterruptedException {

        E e = super.poll(timeout, unit);
        // Each discarded task starts a new wait with the full timeout, so the total wait can
        // exceed it. A null from a timeout ends the loop, because null is not an instance.
        while (e instanceof BitmapLoadTask && ((BitmapLoadTask) e).isCancelled()) {
            e = super.poll(timeout, unit);
        }

        return e;
    }
}
