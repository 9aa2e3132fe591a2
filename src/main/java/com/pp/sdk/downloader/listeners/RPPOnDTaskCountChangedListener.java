package com.pp.sdk.downloader.listeners;

/**
 * Notified of the new task count. flagType says which count the callback reports.
 */
public interface RPPOnDTaskCountChangedListener {

    /**
     * 任务数改变回调
     * 
     * @param allCount
     *            :任务数
     * @param flagType
     *            :回调任务统计标志
     * @return 是否继续传递，true:终止，不再继续传递
     */
    public boolean onDTaskCountChanged(int allCount, int flagType);

}
