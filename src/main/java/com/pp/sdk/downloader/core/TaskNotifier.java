/*
 * Broadcasts download task events to remote clients registered through a RemoteCallbackList. Each
 * notify method wraps its call in a RemoteAction. dispatch then passes one runnable to
 * AppRuntime.post, and that runnable walks every registered callback and invokes the action on it,
 * so delivery happens later and not inside the notify call. Single-task notifiers hand clients a
 * new RPPDTaskInfo built from the task's bundle. List and event notifiers pass their arguments as
 * given, and these are read only when the posted runnable runs.
 */
package com.pp.sdk.downloader.core;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.pp.sdk.downloader.aidl.RPPIDownloadCallBack;
import com.pp.sdk.downloader.info.RPPDTaskInfo;
import com.pp.sdk.main.AppRuntime;

import java.util.ArrayList;
import java.util.List;

/**
 * 任务通知者
 */
public class TaskNotifier {
    private static volatile TaskNotifier instance;

    /**
     * 已注册的远程回调
     */
    private RemoteCallbackList<RPPIDownloadCallBack> callbacks = new RemoteCallbackList<RPPIDownloadCallBack>();

    private TaskNotifier() {
    }

    /**
     * Double-checked locking; instance is volatile, so a thread never sees a partly built
     * notifier.
     */
    public static TaskNotifier getInstance() {
        if (instance == null) {
            synchronized (TaskNotifier.class) {
                if (instance == null) {
                    instance = new TaskNotifier();
                }
            }
        }
        return instance;
    }

    /**
     * Returns false only for null; any other callback gives true, whatever the list does with it.
     */
    public boolean register(RPPIDownloadCallBack callback) {
        boolean result = false;
        if (callback == null) {
            return result;
        }
        result = true;
        callbacks.register(callback);
        return result;
    }

    @SuppressLint("NewApi")
    public boolean unregister(RPPIDownloadCallBack callback) {
        boolean result = false;
        if (callback == null) {
            return result;
        }
        result = true;
        callbacks.unregister(callback);
        return result;
    }

    public void notifyTaskList(final List<RPPDTaskInfo> tasks) {
        dispatch(new RemoteAction() {
            @Override
            public void invoke(RPPIDownloadCallBack cb) throws RemoteException {
                List<RPPDTaskInfo> temp = new ArrayList<RPPDTaskInfo>();

                // 每 100 个任务分批通知
                for (int i = 0; i < tasks.size(); ++i) {
                    temp.add(tasks.get(i));

                    if (temp.size() >= 100) {
                        cb.onTaskListFetched(temp, false);
                        temp.clear();
                    }
                }
                // notify rest tasks

                cb.onTaskListFetched(temp, true);
            }
        });
    }

    public void notifyTaskAdded(final RPPDTaskInfo taskInfo, final int createResult) {
        dispatch(new RemoteAction() {
            @Override
            public void invoke(RPPIDownloadCallBack cb) throws RemoteException {
                // The new info object is built inside invoke, once for each callback when the
                // runnable runs, so each client gets its own instance.
                cb.onTaskAdded(new RPPDTaskInfo(taskInfo.getBundle()), createResult);
            }
        });
    }

    public void notifyTaskListAdded(final List<RPPDTaskInfo> addList, final List<RPPDTaskInfo> removeList) {
        dispatch(new RemoteAction() {
            @Override
            public void invoke(RPPIDownloadCallBack cb) throws RemoteException {
                // Both lists are passed as they stand when the runnable runs, so changes made to
                // them after this call may be seen by clients.
                cb.onTaskListAdded(addList, removeList);
            }
        });
    }

    public void notifyTaskDeleted(final RPPDTaskInfo taskInfo, final int event) {
        dispatch(new RemoteAction() {
            @Override
            public void invoke(RPPIDownloadCallBack cb) throws RemoteException {
                cb.onTaskDeleted(new RPPDTaskInfo(taskInfo.getBundle()), event);
            }
        });
    }

    public void notifyTaskListDeleted(final List<RPPDTaskInfo> infos, final int event) {
        dispatch(new RemoteAction() {
            @Override
            public void invoke(RPPIDownloadCallBack cb) throws RemoteException {
                cb.onTaskListDeleted(infos, event);
            }
        });
    }

    public void notifyTaskInfoChanged(final RPPDTaskInfo taskInfo) {
        dispatch(new RemoteAction() {
            @Override
            public void invoke(RPPIDownloadCallBack cb) throws RemoteException {
                cb.onTaskInfoChanged(new RPPDTaskInfo(taskInfo.getBundle()));
            }
        });
    }

    public void notifyTaskDSizeChanged(final RPPDTaskInfo taskInfo) {
        dispatch(new RemoteAction() {
            @Override
            public void invoke(RPPIDownloadCallBack cb) throws RemoteException {
                cb.onTaskDSizeChanged(new RPPDTaskInfo(taskInfo.getBundle()));
            }
        });
    }

    public void notifyTaskStateChanged(final RPPDTaskInfo oneTask) {
        // 复制一份任务信息再通知
        final RPPDTaskInfo copy = new RPPDTaskInfo(oneTask.getBundle());
        dispatch(new RemoteAction() {

            @Override
            public void invoke(RPPIDownloadCallBack cb) throws RemoteException {
                cb.onTaskStateChanged(copy);
            }

        });
    }

    public void notifyEvent(final int event, final Bundle params) {
        dispatch(new RemoteAction() {

            @Override
            public void invoke(RPPIDownloadCallBack cb) throws RemoteException {
                cb.onEvent(event, params);
            }
        });
    }

    private interface RemoteAction {
        public void invoke(RPPIDownloadCallBack cb) throws RemoteException;
    }

    private void dispatch(final RemoteAction remoteAction) {
        AppRuntime.post(new Runnable() {

            @Override
            public void run() {
                try {
                    int cnt = callbacks.beginBroadcast();
                    for (int i = 0; i < cnt; i++) {
                        RPPIDownloadCallBack cb = callbacks.getBroadcastItem(i);

                        if (cb != null && remoteAction != null) {
                            try {
                                // A failure in one callback, such as a RemoteException from a dead
                                // client, is caught here so the remaining clients still get the
                                // call.
                                remoteAction.invoke(cb);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        // RemoteCallbackList requires each beginBroadcast to be paired with
                        // finishBroadcast. The finally keeps that pairing even when the loop
                        // throws; without it, the next beginBroadcast would fail with an
                        // IllegalStateException.
                        callbacks.finishBroadcast();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
