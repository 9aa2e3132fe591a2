/*
 * Supplies the fixed statistics settings StatLogger reads once when it is built: the XorCipher
 * byte sink, StatUploader as sender, a batch threshold, a cache file limit and a cache directory
 * under the app files directory.
 */
package com.pp.sdk.stat.config;

import com.pp.sdk.main.AppRuntime;
import com.pp.sdk.stat.payload.ByteSink;
import com.pp.sdk.stat.payload.StatPayload;
import com.pp.sdk.stat.send.Sender;

import java.io.File;

public class StatConfig implements StatPayload {
    private String cacheDir;

    /**
     * cacheDir stays null when the files directory is unavailable.
     */
    public StatConfig() {
        File cacheRoot = AppRuntime.getAppContext().getFilesDir();
        if (cacheRoot != null) {
            cacheDir = cacheRoot.getAbsolutePath() + "/stat/";
        }
    }

    @Override
    public ByteSink getSink() {
        return new XorCipher();
    }

    @Override
    public Sender getSender() {
        return new StatUploader();
    }

    @Override
    public int getBatchThreshold() {
        return 0x3C00;
    }

    @Override
    public int getMaxCacheFiles() {
        return 10;
    }

    @Override
    public String getCacheDir() {
        return cacheDir;
    }
}
