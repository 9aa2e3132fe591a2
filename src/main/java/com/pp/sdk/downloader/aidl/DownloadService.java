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
    void start() throws RemoteException;
    void stop() throws RemoteException;
    void addTask(RPPDTaskInfo task) throws RemoteException;
    void addTasks(List<RPPDTaskInfo> tasks) throws RemoteException;
    void addTasksWithNames(List<RPPDTaskInfo> tasks, List<String> names) throws RemoteException;
    void removeTask(RPPDTaskInfo task) throws RemoteException;
    void removeTasks(List<RPPDTaskInfo> tasks) throws RemoteException;
    void startTask(long taskId) throws RemoteException;
    void pauseTask(long taskId) throws RemoteException;
    void deleteTask(long taskId) throws RemoteException;
    void updateTaskState(long taskId, int stateCode, boolean deleteFile) throws RemoteException;
    void updateTasks(List<RPPDTaskInfo> tasks, int stateCode, boolean deleteFile) throws RemoteException;
    void setMaxTaskCount(int maxCount) throws RemoteException;
    void setNetworkConfig(boolean wifiOnly, boolean reapply, boolean savePref) throws RemoteException;
    void setTaskPriority(long taskId, int sourceType) throws RemoteException;
    void setTaskEnabled(long taskId, boolean enabled) throws RemoteException;
    void registerListener(RPPIDownloadCallBack callBack) throws RemoteException;
    void unregisterListener(RPPIDownloadCallBack callBack) throws RemoteException;

    abstract class Stub extends Binder implements DownloadService {
        private static final String DESCRIPTOR = "com.pp.sdk.downloader.aidl.DownloadService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static DownloadService asInterface(IBinder obj) {
            return obj == null ? null : (DownloadService) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
