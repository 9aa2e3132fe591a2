/*
 * Holds a list of chunks and joins their bytes, in list order, into one new array each time
 * content is asked for; type 1 tells the dispatcher to queue it.
 */
package com.pp.sdk.stat.container;

import com.pp.sdk.stat.send.SendListener;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

public class ChunkedContainer implements Container<Chunk> {
	
	private LinkedList<Chunk> chunks;
	
	public SendListener listener;
	
	public ChunkedContainer() {
		chunks = new LinkedList<Chunk>();
	}
	
	public void addChunks (List<Chunk> lst) {
		// Null or empty lists are ignored, so nothing is added for them.
		if (lst == null || lst.isEmpty()) return;
		chunks.addAll(lst);
	}
	
	
	
	@Override
	public byte[] takeContent() {
		// copies the data of all chunks into one byte array.
		ByteBuffer buffer = ByteBuffer.allocate(totalSize());
		// Chunks are polled from a copy, so the chunk list itself stays the same and a later call
		// gives the same bytes again.
		LinkedList<Chunk> remaining = new LinkedList<Chunk>(chunks);
		while (remaining.size() > 0) {
			Chunk chunk = remaining.poll();
			buffer.put(chunk.data, 0, chunk.getSize());
		}
		return buffer.array();
	}
	
	@Override
	public byte[] getContent() {
		
		ByteBuffer buffer = ByteBuffer.allocate(totalSize());
		
		for (int i = 0; i < chunks.size(); i++) {
			Chunk chunk = chunks.get(i);
			buffer.put(chunk.data, 0, chunk.getSize());
		}
		
		return buffer.array();
		
	}
	@Override
	public int getType() {
		return 1;
	}
	
	public int totalSize() {
		int total = 0;
		for (int i = 0; i < chunks.size(); i++) {
			total += chunks.get(i).getSize();
		}
		return total;
	}

	@Override
	public SendListener getListener() {
		return listener;
	}
	
}
