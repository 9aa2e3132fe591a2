package com.pp.sdk.stat.payload;

public interface ByteSink {
	void accept(byte[] data);
	void acceptAndRelease(byte[] data);
}
