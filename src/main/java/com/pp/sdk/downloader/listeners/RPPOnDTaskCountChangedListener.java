package com.pp.sdk.downloader.listeners;

public interface RPPOnDTaskCountChangedListener {

    /**
     * 任务数改变回调
     * 
     * @param stateType
     *            :任务状态类型
     * @param allCount
     *            :任务数
     * @return 是否继续传递，true:终止，不再继续传递
     */
    public boolean onDTaskCountChanged(int stateType, int allCount);

}
