package com.pp.sdk.downloader.listeners;

import android.os.Bundle;

public interface RPPOnDTaskEventDispatchListener {
    public static interface RPPDEventTag {
        final int D_EVENT_RESTORE_DB_START = 1;
        final int D_EVENT_RESTORE_DB_END = 2;
        final int D_EVENT_RESTORE_DB_ERROR = 3;
        final int D_EVENT_DOWNLOADER_BUSY = 4;
        final int D_EVENT_DOWNLOADER_IDLE = 5;
        final int D_EVENT_DOWNLOADER_2G3G_ERROR = 6; // 2g3g网络download提示
        final int D_EVENT_DOWNLOADER_NO_NETWORK = 7; // 无网络
        final int D_EVENT_DOWNLOADER_HIJACK_APK = 8; // 任务下载中状态的apk被劫持
    }

    /**
     * 事件回调
     * 
     * @param eventTag
     *            :event标识
     * @param extras
     *            :特殊event,带参数 event
     * @return true 处理完了 false 未处理
     */
    public boolean onDTaskEventDispatch(int eventTag, Bundle extras);
}
