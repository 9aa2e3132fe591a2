package com.pp.sdk.stat.container;

/**
 * this data class is used to chunk stat log data.
 *
 */
public class Chunk {
	/**raw bytes of stat data*/
	public byte[] data;
	
	public Chunk(byte[] data) {
		this.data = data;
	}

	public int getSize() {
		return data.length;
	}
	
}
