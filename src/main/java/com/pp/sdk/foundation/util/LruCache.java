/*
 * Adds containsKey, which checks a copy from snapshot(). The lookup therefore does not refresh an
 * entry's recency, but it copies the whole map on each call.
 */
package com.pp.sdk.foundation.util;

/**
 * 带containsKey的LruCache
 */
public class LruCache<K, V> extends android.util.LruCache<K, V> {

    public LruCache(int maxSize) {
        super(maxSize);
    }

    public boolean containsKey(K key) {
        return snapshot().containsKey(key);
    }
}
