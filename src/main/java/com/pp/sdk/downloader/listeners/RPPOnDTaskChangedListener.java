package com.pp.sdk.downloader.listeners;

import com.pp.sdk.downloader.info.RPPDTaskInfo;

public interface RPPOnDTaskChangedListener {
    /**
     * 任务信息改变
     * 
     * @param dTaskInfo
     *            任务信息
     */
    public void onDTaskInfoChanged(RPPDTaskInfo dTaskInfo);

    /**
     * 任务已下载大小改变
     * 
     * @param dTaskInfo
     *            任务信息
     * @param oldDSize
     *            旧的已下载大小，单位:MB
     * @param newDSize
     *            新的已下载大小，单位:MB
     */
    public void onDTaskDSizeChanged(RPPDTaskInfo dTaskInfo, float oldDSize, float newDSize);

    /**
     * 任务状态改变
     * 
     * @param dTaskInfo
     *            任务信息
     */
    public void onDTaskStateChanged(RPPDTaskInfo dTaskInfo);
}
