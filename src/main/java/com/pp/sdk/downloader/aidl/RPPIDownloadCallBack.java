/*
 * Declares the notifications sent to a download listener: the fetched task list with a finished
 * flag, tasks added (with a create result) or added and removed in lists, tasks deleted with an
 * event code, and changes of a task's state, downloaded size or info. It also covers generic
 * events carrying a Bundle. Each method returns a boolean, and Stub lets an implementation serve
 * as its own binder.
 */
package com.pp.sdk.downloader.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.pp.sdk.downloader.info.RPPDTaskInfo;

import java.util.List;

/**
 * 下载服务回调接口
 */
public interface RPPIDownloadCallBack extends IInterface {
    boolean onTaskListFetched(List<RPPDTaskInfo> tasks, boolean finished) throws RemoteException;
    boolean onTaskAdded(RPPDTaskInfo task, int createResult) throws RemoteException;
    boolean onTaskListAdded(List<RPPDTaskInfo> addList, List<RPPDTaskInfo> removeList) throws RemoteException;
    boolean onTaskDeleted(RPPDTaskInfo task, int event) throws RemoteException;
    boolean onTaskListDeleted(List<RPPDTaskInfo> tasks, int event) throws RemoteException;
    boolean onTaskStateChanged(RPPDTaskInfo task) throws RemoteException;
    boolean onTaskDSizeChanged(RPPDTaskInfo task) throws RemoteException;
    boolean onTaskInfoChanged(RPPDTaskInfo task) throws RemoteException;
    boolean onEvent(int eventType, Bundle eventData) throws RemoteException;

    abstract class Stub extends Binder implements RPPIDownloadCallBack {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
