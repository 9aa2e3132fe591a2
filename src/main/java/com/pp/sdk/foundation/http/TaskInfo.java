/*
 * Holds one HTTP task together with its assigned ID and the request command it serves, in final
 * fields set once by the constructor.
 */
package com.pp.sdk.foundation.http;

/**
 * 存放PP交互任务信息
 *  
 */
public class TaskInfo {

    /** 为此任务分配的ID*/
    public final int taskId;
    /** 此交互任务 */
    public final HttpTask<?, ?, ?> task;
    /** 指定此任务是为哪个请求而生的*/
    public final int command;

    /**
     * The command argument comes before the task, unlike the field order.
     */
    public TaskInfo(int taskId, int command,HttpTask<?, ?, ?> task) {
        this.taskId = taskId;
        this.task = task;
        this.command = command;
    }

    @Override
    public String toString() {
        // The command is printed in hex, so -1 shows as ffffffff.
        return "PPTaskInfo [taskId=" + taskId + ", task=" + task + ", command=" + Integer.toHexString(command) + "]";
    }
    
}
