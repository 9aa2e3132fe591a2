/*
 * Transforms stat bytes in place; both methods return nothing.
 */
package com.pp.sdk.stat.payload;

public interface ByteSink {
	void encode(byte[] data);
	void decode(byte[] data);
}
