/*
 * Static helpers for external storage: its mount state and root path, the per-app files path
 * suffix, cached volume listings through SdCardScanner, and raw byte counts for any path.
 */
package com.pp.sdk.foundation.e;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.pp.sdk.main.AppRuntime;

import java.util.List;

public class StorageUtils {

    /**
     * 判断外部存储设备是否可读写
     */
    public static boolean isExternalStorageMounted () {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static String getAppExternalFilesPath() {
        // The result carries no storage root, so on its own it is not a usable absolute path.
        return "/Android/data/" + AppRuntime.getAppContext().getPackageName() + "/files";
    }

    /**
     * 获取外部存储设备根路径(包括SD卡和内置SD卡等)
     */
    public static String getExternalStoragePath() {
        String path = null;
        if (isExternalStorageMounted()) {
            path = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return path;
    }

    /**
     * 获取SDCard信息
     *
     * @param context {@link Context}
     * @param forceRefresh 是否强制刷新
     * @return {@link SdCardInfo}
     */
    public static List<SdCardInfo> getSdCardInfos(Context context, boolean forceRefresh) {
        // The first call always scans, because the cache is null until a refresh; later calls
        // reuse the cached list unless forceRefresh is set.
        if (forceRefresh || SdCardScanner.getVolumes() == null) {
            SdCardScanner.refresh(context);
        }
        return SdCardScanner.getVolumes();
    }

    /**
     * 获取存储空间信息.
     * @param path 文件路径
     * @return 返回可用空间，已使用空间，总空间
     */
    public static long[] getStorageSpaceInfo(String path) {
        // The order is available, used, total. For example, 4096-byte blocks with 100 available
        // out of 250 give [409600, 614400, 1024000]; if StatFs throws, the unfilled entries stay
        // 0.
        long[] space = new long[3];
        try {
            StatFs statFs = new StatFs(path);
            long blocksize = statFs.getBlockSize();
            long availableBlocks = statFs.getAvailableBlocks();
            long totalBlocks = statFs.getBlockCount();
            space[0] = blocksize * availableBlocks;
            space[1] = blocksize * (totalBlocks - availableBlocks);
            space[2] = blocksize * totalBlocks;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return space;
    }
}
