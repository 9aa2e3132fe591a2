/*
 * LongSparseArray under its own name, with default and pre-sized constructors and no added
 * behaviour.
 */
package com.pp.sdk.foundation.collection;

import android.util.LongSparseArray;

public class LongKeyedMap<E> extends LongSparseArray<E> {

    public LongKeyedMap() {
    }

    public LongKeyedMap(int initialCapacity) {
        super(initialCapacity);
    }
}
