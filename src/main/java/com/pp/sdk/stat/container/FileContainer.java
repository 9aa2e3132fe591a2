/*
 * Reads a file's bytes on first request, passes them through the sink's decode step, and caches
 * the result until takeContent hands it out and clears the cache. The path must be set before
 * content is read. Type 2 tells the dispatcher to queue it.
 */
package com.pp.sdk.stat.container;

import com.pp.sdk.stat.payload.ByteSink;
import com.pp.sdk.stat.send.SendListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class FileContainer implements Container<String> {
	private String path;
	private ByteSink sink;
	private byte[] cachedContent;
	public SendListener listener;
	
	
	public FileContainer(ByteSink sink) {
		this.sink = sink;
	}

	public void setPath(String path) {
		this.path = path;
	}
	
	@Override
	public byte[] takeContent() {
		// Returns null if getContent has not filled the cache, and after this call the next
		// getContent reads the file again.
		byte[] content = cachedContent;
		cachedContent = null;
		return content;
	}

	@Override
	public byte[] getContent() {
		if (cachedContent == null) {
			// A failed read returns null and is not cached, so the next call tries the file again.
			cachedContent = readFile();
			return cachedContent;
		} else {
			return cachedContent;
		}
	}

	private byte[] readFile() {
		File file = new File(path);
		byte[] bytes = null;
		InputStream in = null;
		long size = file.length();
		try {
			in = new FileInputStream(file);
			// The buffer is sized from the file length at this moment; if the stream yields more
			// bytes, put throws, and the catch below returns null.
			ByteBuffer buffer = ByteBuffer.allocate((int) size);
			byte[] buf = new byte[1024];
			int len = 0;
			while ((len = in.read(buf)) != -1) {
				buffer.put(buf, 0, len);
			}
			bytes = buffer.array();
			// decode returns nothing, so it can only change the array in place before it is
			// returned.
			if (sink != null)
				sink.decode(bytes);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (in != null) try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bytes;
	}

	@Override
	public int getType() {
		return 2;
	}

	@Override
	public SendListener getListener() {
		return listener;
	}

	public String getPath() {
		return path;
	}

}
