/*
 * Sends install-feedback reports for download tasks flagged as action-feedback tasks: a start
 * report when such a task is added while not yet completed, and a finish report when it completes
 * for the first time. Both reports go through InstallFeedbackReceiver with the task's own URL
 * parameter. Batch additions are routed one by one through the single-task handler, and every
 * other download event is ignored.
 */
package com.pp.sdk.ui.download;

import com.pp.sdk.downloader.info.RPPDTaskInfo;
import com.pp.sdk.downloader.listeners.RPPOnDTaskListener;
import com.pp.sdk.downloader.tag.RPPDResTypeTag;
import com.pp.sdk.feedback.InstallFeedbackReceiver;

import java.util.List;

public class ActionFeedbackListener implements RPPOnDTaskListener {

    public ActionFeedbackListener() {
        super();
    }

    @Override
    public boolean onDTaskAdded(RPPDTaskInfo task, int createResult) {
        // A task that is already completed when it is added sends no start report.
        if (task.isActionFeedbackTask() && !task.isCompleted()) {
            InstallFeedbackReceiver.getInstance().sendReport(
                    task.getFeedbackStartDownloadUrl(),
                    task.getFeedbackUrlParameter());
        }
        return false;
    }

    @Override
    public boolean onDTaskListAdded(List<RPPDTaskInfo> addedDTasks, List<RPPDTaskInfo> movedDTasks) {
        int count = addedDTasks.size();
        for (int i = 0; i < count; i++) {
            // Only addedDTasks are reported, so movedDTasks never produce a start report; the
            // fixed create result is not read by onDTaskAdded.
            onDTaskAdded(addedDTasks.get(i), RPPDResTypeTag.D_CREATE_DTASK_SUCCESS_NORMAL);
        }
        return false;
    }

    @Override
    public boolean onDTaskDeleted(RPPDTaskInfo task, int event) {
        return false;
    }

    @Override
    public boolean onDTaskListDeleted(List<RPPDTaskInfo> tasks, int event) {
        return false;
    }

    @Override
    public boolean onDTaskCompleted(RPPDTaskInfo task) {
        // The finish report also requires firstCompleted() to be true, not just the
        // action-feedback flag.
        if (task.isActionFeedbackTask() && task.firstCompleted()) {
            InstallFeedbackReceiver.getInstance().sendReport(
                    task.getFeedbackFinishDownloadUrl(),
                    task.getFeedbackUrlParameter());
        }
        return false;
    }

    @Override
    public boolean onDTaskErrored(RPPDTaskInfo task) {
        return false;
    }

}
