/*
 * Gives the sink, cache limits, cache directory, sender and batch threshold.
 */
package com.pp.sdk.stat.payload;

import com.pp.sdk.stat.send.Sender;

public interface StatPayload {
    ByteSink getSink();

    int getMaxCacheFiles();

    String getCacheDir();

    Sender getSender();

    int getBatchThreshold();

}
