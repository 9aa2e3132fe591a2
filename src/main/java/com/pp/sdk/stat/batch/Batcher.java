package com.pp.sdk.stat.batch;

import com.pp.sdk.stat.core.cache.RecordSink;
import com.pp.sdk.stat.container.Chunk;

import java.util.LinkedList;

public class Batcher {

	private int threshold;
	private BatchListener listener;
	private LinkedList<Chunk> pending;
	private int currentSize;
	private RecordSink config;

	public Batcher(int threshold, BatchListener listener, RecordSink config) {
		this.threshold = threshold;
		this.listener = listener;
		this.config = config;
		currentSize = 0;
		pending = new LinkedList<Chunk>();
	}

	public void add(Chunk chunk) {
		currentSize += chunk.getSize();
		pending.add(chunk);
		if (currentSize >= threshold) {
			flush();
		}
	}

	void flush() {
		LinkedList<Chunk> clone = pending;
		pending = new LinkedList<Chunk>();
		currentSize = 0;
		listener.onBatchReady(clone);
	}

	public void flushPending() {
		LinkedList<Chunk> clone = pending;
		pending = new LinkedList<Chunk>();
		currentSize = 0;
		if (!clone.isEmpty()) {
			listener.onBatchReady(clone);
		}
	}

}
