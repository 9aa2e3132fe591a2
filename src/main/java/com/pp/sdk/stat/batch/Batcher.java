/*
 * Collects chunks until their summed byte size reaches the threshold, then hands the whole list to
 * the listener and starts a new list.
 */
package com.pp.sdk.stat.batch;

import com.pp.sdk.stat.core.cache.RecordSink;
import com.pp.sdk.stat.container.Chunk;

import java.util.LinkedList;

public class Batcher {

	private int threshold;
	private BatchListener listener;
	private LinkedList<Chunk> pending;
	private int currentSize;
	private RecordSink recordSink;

	public Batcher(int threshold, BatchListener listener, RecordSink recordSink) {
		this.threshold = threshold;
		this.listener = listener;
		this.recordSink = recordSink;
		currentSize = 0;
		pending = new LinkedList<Chunk>();
	}

	public void add(Chunk chunk) {
		currentSize += chunk.getSize();
		pending.add(chunk);
		// The check runs after the chunk is added, so a batch can exceed the threshold: with
		// threshold 100, chunks of 60 and 50 are delivered together as 110 bytes.
		if (currentSize >= threshold) {
			flush();
		}
	}

	void flush() {
		// The list is swapped out before the callback, so the listener gets a list that later adds
		// never touch.
		LinkedList<Chunk> batch = pending;
		pending = new LinkedList<Chunk>();
		currentSize = 0;
		listener.onBatchReady(batch);
	}

	public void flushPending() {
		LinkedList<Chunk> batch = pending;
		pending = new LinkedList<Chunk>();
		currentSize = 0;
		// An empty list is not passed to the listener.
		if (!batch.isEmpty()) {
			listener.onBatchReady(batch);
		}
	}

}
