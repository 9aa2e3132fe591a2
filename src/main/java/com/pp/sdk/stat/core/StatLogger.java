/*
 * Runs the statistics pipeline as a lazily created singleton wired from StatConfig. Logged events
 * are initialised and serialised, and their bytes go into the Batcher as Chunks. When a batch is
 * ready, onBatchReady wraps it in a ChunkedContainer and dispatches it through StatSender. Records
 * given to saveRecord go to DiskCache, which later uploads cached files by calling handle, so both
 * paths reach StatSender through this object. flushAll drains the disk cache and the pending
 * batch, while flush drains only the batch.
 */
package com.pp.sdk.stat.core;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pp.sdk.bean.AsyncInitializable;
import com.pp.sdk.foundation.d.SerialExecutor;
import com.pp.sdk.foundation.network.PPNetWorkReceiver;
import com.pp.sdk.main.AppRuntime;
import com.pp.sdk.main.TheService;
import com.pp.sdk.stat.config.StatConfig;
import com.pp.sdk.stat.batch.BatchListener;
import com.pp.sdk.stat.batch.Batcher;
import com.pp.sdk.stat.core.cache.DiskCache;
import com.pp.sdk.stat.core.cache.RecordSink;
import com.pp.sdk.stat.container.Chunk;
import com.pp.sdk.stat.container.ChunkedContainer;
import com.pp.sdk.stat.container.Container;
import com.pp.sdk.stat.payload.ByteSink;
import com.pp.sdk.stat.payload.StatPayload;
import com.pp.sdk.stat.send.ContainerHandler;
import com.pp.sdk.stat.send.StatSender;

import java.util.List;

public class StatLogger implements RecordSink, BatchListener, ContainerHandler {
    protected static volatile StatLogger instance;
    protected StatSender sender;
    protected Batcher batcher;
    protected DiskCache diskCache;
    protected ByteSink cipher;

    private SerialExecutor executor;

    /**
     * DiskCache receives the same cipher and passes it to the FileContainers it uploads.
     */
    private StatLogger(StatPayload config) {
        cipher = config.getSink();
        sender = new StatSender(config.getSender(), this);
        batcher = new Batcher(config.getBatchThreshold(), this, this);
        diskCache = new DiskCache(config.getCacheDir(), config.getMaxCacheFiles(), this, cipher);
        executor = new SerialExecutor();
        // 网络恢复时启动TheService，重发磁盘中保存的日志
        PPNetWorkReceiver.addListener(AppRuntime.getAppContext(), new PPNetWorkReceiver.OnNetWorkChangeListener() {
            @Override
            public void onNetType(int netType) {
                Context context = AppRuntime.getAppContext();
                context.startService(new Intent(context, TheService.class).putExtra("key_remote_id", 1));
            }

            // Losing connectivity triggers nothing.
            @Override
            public void onNetEmpty() {
            }
        });
    }

    /**
     * Double-checked locking on the volatile instance builds the logger once, and a StatConfig is
     * created only at that point.
     */
    private static final StatLogger getInstance() {
        if (instance == null) {
            synchronized (StatLogger.class) {
                if (instance == null)
                    instance = new StatLogger(new StatConfig());
            }
        }
        return instance;
    }

    public static void logEvent(AsyncInitializable event) {
        StatLogger instance = getInstance();
        if (event != null && instance != null) {
            instance.logEvent(event, true);
        }
    }


    public static void flush() {
        StatLogger logger = getInstance();
        if (logger == null) {
            Log.e("PPStatLogger", "method:flush. PPStatLogger is null;");
        } else {
            logger.flushSender();
        }
    }

    /**
     * Sends what is pending in Batcher without waiting for the threshold. The work is queued on
     * the logger's executor behind any event tasks already posted, not run on the caller's thread.
     */
    void flushSender() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                batcher.flushPending();
            }
        });
    }


    public static void flushAll() {
        StatLogger logger = getInstance();
        if (logger == null) {
            Log.e("PPStatLogger", "method:flush. PPStatLogger is null;");
        } else {
            logger.flushDiskAndSend();
        }
    }

    void flushDiskAndSend() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // DiskCache.flush only posts its work to DiskCache's own executor, so cached files
                // may upload before or after the pending batch is sent.
                diskCache.flush();
                batcher.flushPending();
            }
        });
    }

    void sendRecord(Container<?> container) {
        sender.dispatch(container);
    }

    /**
     * With async false, the event is initialised and serialised on the caller's thread; otherwise
     * this happens on the executor. Bytes come from String.getBytes with the platform default
     * charset.
     */
    void logEvent(final AsyncInitializable event, boolean async) {
        if (async) {
            postTask(new Runnable() {
                @Override
                public void run() {
                    event.asyncInitial();
                    StatLogger.this.sendBytes(event.serialize().getBytes());
                }
            });
        } else {
            logEventNow(event);
        }
    }

    void logEventNow(AsyncInitializable event) {
        event.asyncInitial();
        sendBytes(event.serialize().getBytes());
    }

    void postTask(Runnable task) {
        executor.execute(task);
    }

    void sendBytes(byte[] bytes) {
        batcher.add(new Chunk(bytes));
    }

    @Override
    public void onBatchReady(List<Chunk> chunks) {
        ChunkedContainer bucket = new ChunkedContainer();
        bucket.addChunks(chunks);
        sendRecord(bucket);
    }

    @Override
    public void saveRecord(Container<?> record) {
        // DiskCache stores these records as files, and flushAll uploads them later.
        diskCache.acceptFailedRecord(record);
    }

    @Override
    public void handle(Container<?> record) {
        // DiskCache calls this to upload each cached file as a FileContainer through the same
        // StatSender that live batches use.
        sender.dispatch(record);
    }
}
