/*
 * Declares a single method that takes a container of any element type.
 */
package com.pp.sdk.stat.core.cache;

import com.pp.sdk.stat.container.Container;

public interface RecordSink {
    void saveRecord(Container<?> container);
}
