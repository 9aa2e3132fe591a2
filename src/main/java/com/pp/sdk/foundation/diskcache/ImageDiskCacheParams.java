/*
 * Provides the settings an image disk cache reads through DiskCache.DiskCacheParams: the name
 * "image", a 1 MB minimum, and a maximum that is either set by the caller or left at the 20 MB
 * default.
 */
package com.pp.sdk.foundation.diskcache;

import java.io.File;

public class ImageDiskCacheParams implements DiskCache.DiskCacheParams {
    /**
     * Zero means no size was given, so getMaxSize returns 20 MB instead.
     */
    private int maxSize = 0;

    // use default params
    public ImageDiskCacheParams() {
    }

    public ImageDiskCacheParams(int maxDiskCacheSize) {
        if (maxDiskCacheSize <= 0) {
            throw new IllegalArgumentException("maxDiskCacheSize <= 0");
        }
        this.maxSize = maxDiskCacheSize;
    }

    @Override
    public int getMaxSize() {
        return maxSize > 0 ? maxSize : 20 * 1024 * 1024; // default 20M
    }

    @Override
    public String getUniqueName() {
        return "image";
    }

    @Override
    public int getMinSize() {
        return 1 * 1024 * 1024; // default 1M
    }

    @Override
    public int sizeOf(String key, File file) {
        // A null file counts as 0 bytes; otherwise the entry's size is the file's length in bytes.
        return file == null ? 0 : (int) file.length();
    }
}
