/*
 * Declares the commands a client sends to the download service; each can throw RemoteException, as
 * binder calls do. The nested Stub registers itself under a fixed descriptor in its constructor.
 * This lets asInterface turn an IBinder from the same process back into the implementation.
 */
package com.pp.sdk.downloader.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.pp.sdk.downloader.info.RPPDTaskInfo;

import java.util.List;

/**
 * 下载服务接口
 */
public interface DownloadService extends IInterface {
    void requestTaskList() throws RemoteException;
    void pauseAllDownloading() throws RemoteException;
    void addTask(RPPDTaskInfo task) throws RemoteException;
    void addTasks(List<RPPDTaskInfo> tasks) throws RemoteException;
    void importTasks(List<RPPDTaskInfo> tasks, List<String> paths) throws RemoteException;
    void restartNewTask(RPPDTaskInfo task) throws RemoteException;
    void pauseTasks(List<RPPDTaskInfo> tasks) throws RemoteException;
    void startTask(long taskId) throws RemoteException;
    void restartTask(long taskId) throws RemoteException;
    void pauseTask(long taskId) throws RemoteException;
    void deleteTask(long taskId, int event, boolean deleteFile) throws RemoteException;
    void deleteTasks(List<RPPDTaskInfo> tasks, int event, boolean deleteFile) throws RemoteException;
    void setMaxTaskCount(int maxCount) throws RemoteException;
    void setWifiOnly(boolean wifiOnly, boolean reapply, boolean savePref) throws RemoteException;
    void setTaskSourceType(long taskId, int sourceType) throws RemoteException;
    void setTaskNoSchedule(long taskId, boolean noNeedSchedule) throws RemoteException;
    void registerListener(RPPIDownloadCallBack callBack) throws RemoteException;
    void unregisterListener(RPPIDownloadCallBack callBack) throws RemoteException;

    abstract class Stub extends Binder implements DownloadService {
        /**
         * The constructor and asInterface must use the same descriptor. If it changes in only one
         * of them, asInterface returns null.
         */
        private static final String DESCRIPTOR = "com.pp.sdk.downloader.aidl.DownloadService";

        public Stub() {
            // Registering this object under DESCRIPTOR is what lets queryLocalInterface on this
            // binder hand it back.
            attachInterface(this, DESCRIPTOR);
        }

        public static DownloadService asInterface(IBinder obj) {
            // Returns the implementation registered in the constructor. A null binder, or one with
            // no local interface under DESCRIPTOR, yields null.
            return obj == null ? null : (DownloadService) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
