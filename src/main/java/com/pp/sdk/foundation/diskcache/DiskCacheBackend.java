/*
 * Image disk-cache parameters that differ from ImageDiskCacheParams only in the unique name
 * image_temp.
 */
package com.pp.sdk.foundation.diskcache;

/**
 * 图片下载中的临时文件缓存参数
 */
public class DiskCacheBackend extends ImageDiskCacheParams {
    @Override
    public String getUniqueName() {
        return "image_temp";
    }
}
