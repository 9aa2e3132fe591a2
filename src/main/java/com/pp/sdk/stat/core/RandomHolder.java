/*
 * Lazily creates one shared Random with double-checked locking; volatile makes the published
 * instance visible across threads.
 */
package com.pp.sdk.stat.core;

import java.util.Random;

public class RandomHolder {
    private static volatile Random random;

    public static Random getRandom() {
        if (random == null) {
            synchronized (RandomHolder.class) {
                if (random == null) {
                    random = new Random();
                }
            }
        }
        return random;
    }
}
