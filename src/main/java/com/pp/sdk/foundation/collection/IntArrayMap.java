/*
 * Int-keyed SparseArray with a pre-sizing constructor and nothing added.
 */
package com.pp.sdk.foundation.collection;

import android.util.SparseArray;

public class IntArrayMap<E> extends SparseArray<E> {

    public IntArrayMap(int initialCapacity) {
        super(initialCapacity);
    }
}
