/*
 * Callback interface that receives a list of Chunk objects once a batch is ready.
 */
package com.pp.sdk.stat.batch;

import com.pp.sdk.stat.container.Chunk;

import java.util.List;

public interface BatchListener {
	void onBatchReady(List<Chunk> batch);
}
