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
    boolean onTasksFinished(List<RPPDTaskInfo> tasks, boolean finished) throws RemoteException;
    boolean onTaskUpdated(RPPDTaskInfo task, int state) throws RemoteException;
    boolean onTasksMoved(List<RPPDTaskInfo> addList, List<RPPDTaskInfo> removeList) throws RemoteException;
    boolean onTaskStateChanged(RPPDTaskInfo task, int state) throws RemoteException;
    boolean onTasksUpdated(List<RPPDTaskInfo> tasks, int type) throws RemoteException;
    boolean onTaskCompleted(RPPDTaskInfo task) throws RemoteException;
    boolean onTaskRemoved(RPPDTaskInfo task) throws RemoteException;
    boolean onTaskAdded(RPPDTaskInfo task) throws RemoteException;
    boolean onEvent(int eventType, Bundle eventData) throws RemoteException;

    abstract class Stub extends Binder implements RPPIDownloadCallBack {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
