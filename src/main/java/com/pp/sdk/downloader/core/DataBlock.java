/*
 * Mutable holder for one chunk of downloaded bytes: the buffer, its valid size, its file offset, a
 * finished flag, and the owning worker and writer callback. init refills the fields so one
 * instance can be reused.
 */
package com.pp.sdk.downloader.core;

public final class DataBlock {
    public byte[] data;
    public int size;
    public long offset;
    public boolean finished;
    public SegmentWorker owner;
    public DataBlock.BlockWriter callback;

    DataBlock() {
    }

    void init(SegmentWorker owner, DataBlock.BlockWriter callback, byte[] data, int size, long offset, boolean finished) {
        this.owner = owner;
        this.callback = callback;
        this.data = data;
        this.size = size;
        this.offset = offset;
        this.finished = finished;
    }

    public interface BlockWriter {
        boolean onBlock(DataBlock block);
    }
}
