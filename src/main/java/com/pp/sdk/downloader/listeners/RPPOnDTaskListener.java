package com.pp.sdk.downloader.listeners;

import com.pp.sdk.downloader.info.RPPDTaskInfo;

import java.util.List;

/**
 * Receives task list and task lifecycle events. Each method returns true to stop the event from
 * reaching further listeners, or false to pass it on. For deletions, event carries back the value
 * supplied with the delete request.
 */
public interface RPPOnDTaskListener {
    /**
     * 任务列表增加事件
     * 
     * @param listAdd
     *            新增任务列表
     * @param listReplace
     *            被替换任务列表
     * @return 是否继续传递，true:终止，不再继续传递
     */
    public boolean onDTaskListAdded(List<RPPDTaskInfo> listAdd, List<RPPDTaskInfo> listReplace);

    /**
     * 任务列表删除事件
     * 
     * @param listDelete
     *            删除列表
     * @param event
     *            随删除通知回传的值
     * @return 是否继续传递，true:终止，不再继续传递
     */
    public boolean onDTaskListDeleted(List<RPPDTaskInfo> listDelete, int event);

    /**
     * 任务新增事件
     * 
     * @param dTaskInfo
     *            新增项任务信息
     * @param createResult
     *            任务创建结果
     * @return 是否继续传递，true:终止，不再继续传递
     */
    public boolean onDTaskAdded(RPPDTaskInfo dTaskInfo, int createResult);

    /**
     * 任务删除事件
     * 
     * @param dTaskinfo
     *            删除项任务信息
     * @param event
     *            随删除通知回传的值
     * @return 是否继续传递，true:终止，不再继续传递
     */
    public boolean onDTaskDeleted(RPPDTaskInfo dTaskinfo, int event);

    /**
     * 任务完成事件
     * 
     * @param dTaskInfo
     *            完成的任务信息
     * @return 是否继续传递，true:终止，不再继续传递
     */
    public boolean onDTaskCompleted(RPPDTaskInfo dTaskInfo);

    /**
     * 任务错误
     * 
     * @param dTaskInfo
     *            出错的任务信息
     * @return 是否继续传递，true:终止，不再继续传递
     */
    public boolean onDTaskErrored(RPPDTaskInfo dTaskInfo);
}
