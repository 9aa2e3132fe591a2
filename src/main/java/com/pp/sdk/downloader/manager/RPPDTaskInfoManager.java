/*
 * Keeps a local cache of download task records sent by a remote service and passes the service's
 * callbacks on to registered listeners. The remote side calls the binder stub taskEventCallback,
 * and each callback re-posts its work through AppRuntime.post. That work updates taskInfoCache and
 * then notifies listener groups keyed by source type or task uniqueId, plus the whole-task, count
 * and event listeners. Until the service reports the full list as finished, taskInfoListFetched
 * stays false, lookups return null or empty results, and requestDTaskInfoList queues requests in
 * pendingRequests. The first finished list replays those requests and pushes counts to count
 * listeners. The singleton sends the first full-list request from its constructor, and onExit
 * clears the cache and drops the instance.
 */
package com.pp.sdk.downloader.manager;

import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.pp.sdk.downloader.aidl.RPPIDownloadCallBack;
import com.pp.sdk.downloader.info.RPPDRequestTaskInfo;
import com.pp.sdk.downloader.info.RPPDTaskInfo;
import com.pp.sdk.downloader.listeners.RPPOnDTaskChangedListener;
import com.pp.sdk.downloader.listeners.RPPOnDTaskCountChangedListener;
import com.pp.sdk.downloader.listeners.RPPOnDTaskEventDispatchListener;
import com.pp.sdk.downloader.listeners.RPPOnDTaskListener;
import com.pp.sdk.downloader.tag.RPPConfigTag;
import com.pp.sdk.downloader.tag.RPPDErrTag;
import com.pp.sdk.downloader.tag.RPPDResTypeTag;
import com.pp.sdk.downloader.tag.RPPDStateTag;
import com.pp.sdk.foundation.collection.IntArrayMap;
import com.pp.sdk.foundation.collection.LongKeyedMap;
import com.pp.sdk.main.AppRuntime;

import java.util.ArrayList;
import java.util.List;

/**
 * 下载任务管理器, 单例模式
 */
public class RPPDTaskInfoManager {
    /**
     * Declared volatile so the double-checked locking in getInstance never hands out a reference
     * to a half-built manager.
     */
    private static volatile RPPDTaskInfoManager sInstance;

    /**
     * Requests made before the full list arrived. The list is non-null only between the first
     * request and the finished list, and a non-null list also means the service request has
     * already been sent.
     */
    private List<RPPDRequestTaskInfo> pendingRequests;
    /**
     * Set only from the finished flag of onTaskListFetched, and never reset on this instance.
     * Almost every query and every callback except onEvent is gated on it.
     */
    private boolean taskInfoListFetched = false;

    /**
     * 远程服务通信回调
     */
    final RPPIDownloadCallBack.Stub taskEventCallback = new RPPIDownloadCallBack.Stub() {
        // The service may deliver the initial list in several chunks, with finished true only on
        // the last. The same callback is also reused after loading to refresh tasks already
        // cached.
        @Override
        public boolean onTaskListFetched(final List<RPPDTaskInfo> taskList, boolean finished) throws RemoteException {
            // A null list posts nothing, yet the call still reports true to the service.
            if (taskList != null) {
                AppRuntime.post(new Runnable() {
                    @Override
                    public void run() {
                        // Once the cache is complete, an incoming list is treated as an update.
                        // New uniqueIds are not added on this path; only tasks already cached get
                        // refreshed.
                        if (hadDTaskInfoListFetched()) {
                            // 更新已经获取的任务信息
                            for (int i = taskList.size() - 1; i >= 0; i--) {
                                try {
                                    RPPDTaskInfo dTask = taskList.get(i);
                                    // Stopped tasks go through the stub's own onTaskStateChanged,
                                    // so state and error listeners fire as well. That call posts
                                    // another runnable and declares RemoteException, which is why
                                    // the try/catch is needed.
                                    if (dTask.isStopped()) {
                                        onTaskStateChanged(dTask);
                                    } else {
                                        // A running task only has its cached record reset, so no
                                        // listener hears about it here.
                                        RPPDTaskInfo cacheTask = getDTaskInfoByUniqueId(dTask.getUniqueId());
                                        if (cacheTask != null) {
                                            cacheTask.resetDTaskInfo(dTask);
                                        }
                                    }
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // 缓存任务信息，调用回调
                            for (int i = taskList.size() - 1; i >= 0; i--) {
                                // Chunks accumulate in the cache while loading. Because
                                // getDTaskInfoByUniqueId and the queries check the fetched flag,
                                // these partial entries stay invisible until finished is true.
                                RPPDTaskInfo taskInfo = taskList.get(i);
                                taskInfoCache.put(taskInfo.getUniqueId(), taskInfo);
                            }

                            // Example: a first chunk with finished false leaves the flag false and
                            // the queue untouched. A second chunk with finished true sets it, and
                            // the block below then runs once.
                            taskInfoListFetched = finished;

                            // The null check on pendingRequests keeps the replay to the first
                            // finished list, because the list is set to null right after.
                            if (hadDTaskInfoListFetched() && pendingRequests != null) {
                                for (int i = 0; i < pendingRequests.size(); i++) {
                                    RPPDRequestTaskInfo request = pendingRequests.get(i);
                                    // Each queued request is answered from the now-complete cache.
                                    // The constructor's entry has a null callback, so replaying it
                                    // does nothing.
                                    fetchDTaskInfoListCallback(request.sourceType, request.stateType, request.callback);
                                }

                                // Clearing before nulling keeps a later requestDTaskInfoList from
                                // reusing the queue, since it now takes the fetched branch.
                                pendingRequests.clear();
                                pendingRequests = null;

                                // 在返回后强行通知监听器任务数量变化
                                for (int i = countListeners.size() - 1; i >= 0; i--) {
                                    // Count listeners registered before loading received no
                                    // initial count from registerDTaskCountListener. This loop
                                    // gives every registered source type its current uncompleted
                                    // count, flagged as a request callback.
                                    notifyDTaskCountChanged(countListeners.keyAt(i), RPPDResTypeTag.D_FLAG_REQUEST_TASK_COUNT_CALLBACK);
                                }
                            }
                        }
                    }
                });
            }

            // Every callback returns true as soon as its runnable is posted. That result says
            // nothing about what the listeners later do.
            return true;
        }

        // Callbacks arriving before the full list is fetched are dropped rather than queued; the
        // finished list is expected to already contain such tasks.
        @Override
        public boolean onTaskAdded(final RPPDTaskInfo taskInfo, final int createResult) throws RemoteException {
            AppRuntime.post(new Runnable() {
                @Override
                public void run() {
                    if (hadDTaskInfoListFetched()) {
                        // Only the two success results put the task in the cache. Other create
                        // results still reach the source listeners below with the same
                        // createResult, so the UI can react to a failed or rejected add.
                        switch (createResult) {
                            case RPPDResTypeTag.D_CREATE_DTASK_SUCCESS_NORMAL:
                            case RPPDResTypeTag.D_CREATE_DTASK_SUCCESS_RESTART:
                                taskInfoCache.put(taskInfo.getUniqueId(), taskInfo);
                                break;
                            default:
                                break;
                        }

                        // Listeners of the task's own source type are told first. ALL listeners
                        // get a second notice only when the task asks for it, so a task whose
                        // needCallbackToSourceTypeAll is false stays hidden from them.
                        notifyListeners(sourceTypeListeners.get(taskInfo.getSourceType()));
                        if (taskInfo.needCallbackToSourceTypeAll()) {
                            notifyListeners(sourceTypeListeners.get(RPPDResTypeTag.D_SOURCE_TYPE_ALL));
                        }

                        // A completed task does not change the uncompleted count that count
                        // listeners receive, so no count callback is sent for it.
                        if (!taskInfo.isCompleted()) {
                            notifyDTaskCountChanged(taskInfo.getSourceType(), RPPDResTypeTag.D_FLAG_SINGLE_TASK_COUNT_CALLBACK);
                            if (taskInfo.needCallbackToSourceTypeAll()) {
                                notifyDTaskCountChanged(RPPDResTypeTag.D_SOURCE_TYPE_ALL, RPPDResTypeTag.D_FLAG_SINGLE_TASK_COUNT_CALLBACK);
                            }
                        }
                    }
                }

                private void notifyListeners(List<RPPOnDTaskListener> listeners) {
                    if (listeners != null) {
                        // Iterating from the end lets a listener unregister itself inside its
                        // callback without the loop skipping the remaining listeners.
                        for (int i = listeners.size() - 1; i >= 0; i--) {
                            RPPOnDTaskListener taskListener = listeners.get(i);
                            taskListener.onDTaskAdded(taskInfo, createResult);
                        }
                    }
                }
            });

            return true;
        }

        // Both lists are used without null checks, so the service must pass non-null lists. The
        // batch is assumed to share one source type, taken from its first task.
        @Override
        public boolean onTaskListAdded(final List<RPPDTaskInfo> addList, final List<RPPDTaskInfo> removeList) throws RemoteException {
            AppRuntime.post(new Runnable() {
                @Override
                public void run() {
                    if (hadDTaskInfoListFetched()) {
                        RPPDTaskInfo tempInfo = null;
                        int sourceType = RPPDResTypeTag.D_SOURCE_TYPE_ALL;
                        // Example: if addList is empty and removeList holds a PP task, PP
                        // listeners and counts are notified. If both lists are empty, nothing
                        // happens.
                        if (!addList.isEmpty()) {
                            tempInfo = addList.get(0);
                        } else if (!removeList.isEmpty()) {
                            tempInfo = removeList.get(0);
                        }


                        if (tempInfo != null) {
                            // Only addList entries are cached here. Both lists are forwarded
                            // unchanged to the listeners.
                            for (int i = addList.size() - 1; i >= 0; i--) {
                                RPPDTaskInfo taskInfo = addList.get(i);
                                taskInfoCache.put(taskInfo.getUniqueId(), taskInfo);
                            }

                            // sourceType's initial value ALL is always overwritten here, so ALL
                            // listeners are reached only through the needCallbackToSourceTypeAll
                            // branch.
                            sourceType = tempInfo.getSourceType();
                            notifyListeners(sourceTypeListeners.get(sourceType));
                            notifyDTaskCountChanged(sourceType, RPPDResTypeTag.D_FLAG_BATCH_TASK_COUNT_CALLBACK);

                            if (tempInfo.needCallbackToSourceTypeAll()) {
                                notifyListeners(sourceTypeListeners.get(RPPDResTypeTag.D_SOURCE_TYPE_ALL));
                                notifyDTaskCountChanged(RPPDResTypeTag.D_SOURCE_TYPE_ALL, RPPDResTypeTag.D_FLAG_BATCH_TASK_COUNT_CALLBACK);
                            }
                        }
                    }
                }

                // Each listener receives both lists exactly as the service sent them, not filtered
                // by source type.
                private void notifyListeners(List<RPPOnDTaskListener> listeners) {
                    if (listeners != null) {
                        for (int i = listeners.size() - 1; i >= 0; i--) {
                            RPPOnDTaskListener taskListener = listeners.get(i);
                            taskListener.onDTaskListAdded(addList, removeList);
                        }
                    }
                }
            });

            return true;
        }

        // event is forwarded to listeners untouched. The cache entry is removed before any
        // notification, so listeners that query the manager no longer see the task.
        @Override
        public boolean onTaskDeleted(final RPPDTaskInfo taskInfo, final int event) throws RemoteException {
            AppRuntime.post(new Runnable() {
                @Override
                public void run() {
                    if (hadDTaskInfoListFetched()) {
                        taskInfoCache.remove(taskInfo.getUniqueId());

                        notifyListeners(sourceTypeListeners.get(taskInfo.getSourceType()));
                        if (taskInfo.needCallbackToSourceTypeAll()) {
                            notifyListeners(sourceTypeListeners.get(RPPDResTypeTag.D_SOURCE_TYPE_ALL));
                        }

                        // As with adds, only an uncompleted task changes the count, so deleting a
                        // completed one sends no count callback.
                        if (!taskInfo.isCompleted()) {
                            notifyDTaskCountChanged(taskInfo.getSourceType(), RPPDResTypeTag.D_FLAG_SINGLE_TASK_COUNT_CALLBACK);
                            if (taskInfo.needCallbackToSourceTypeAll()) {
                                notifyDTaskCountChanged(RPPDResTypeTag.D_SOURCE_TYPE_ALL, RPPDResTypeTag.D_FLAG_SINGLE_TASK_COUNT_CALLBACK);
                            }
                        }
                    }
                }

                // The deleted state is written onto the incoming taskInfo just before each
                // listener call. It is therefore set only when a listener list exists for the
                // source type being notified.
                private void notifyListeners(List<RPPOnDTaskListener> listeners) {
                    if (listeners != null) {
                        for (int i = listeners.size() - 1; i >= 0; i--) {
                            RPPOnDTaskListener taskListener = listeners.get(i);
                            taskInfo.setState(RPPDStateTag.D_STATE_DELETED);
                            taskListener.onDTaskDeleted(taskInfo, event);
                        }
                    }
                }
            });

            return true;
        }

        // One batch can mix source types, so every known source type below is notified separately,
        // with the tasks filtered per type.
        @Override
        public boolean onTaskListDeleted(final List<RPPDTaskInfo> taskList, final int event) throws RemoteException {
            AppRuntime.post(new Runnable() {
                @Override
                public void run() {
                    // An empty list is ignored, so a batch delete of nothing produces no
                    // callbacks.
                    if (hadDTaskInfoListFetched() && !taskList.isEmpty()) {
                        // 从缓存中移除这些任务
                        for (int i = taskList.size() - 1; i >= 0; i--) {
                            RPPDTaskInfo info = taskList.get(i);
                            taskInfoCache.remove(info.getUniqueId());
                        }

                        // Only these five source types and ALL are notified; listeners registered
                        // under any other source type value hear nothing from a batch delete.
                        notifyForSourceType(RPPDResTypeTag.D_SOURCE_TYPE_COMMON);
                        notifyForSourceType(RPPDResTypeTag.D_SOURCE_TYPE_YOUKU);
                        notifyForSourceType(RPPDResTypeTag.D_SOURCE_TYPE_9YOU);
                        notifyForSourceType(RPPDResTypeTag.D_SOURCE_TYPE_PP);
                        notifyForSourceType(RPPDResTypeTag.D_SOURCE_TYPE_SILENT);
                        notifyForSourceType(RPPDResTypeTag.D_SOURCE_TYPE_ALL);
                    }
                }

                private void notifyForSourceType(int sourceType) {
                    // Counts are pushed for each source type even when none of the deleted tasks
                    // belonged to it, because notifyDTaskCountChanged re-queries the cache.
                    notifyDTaskCountChanged(sourceType, RPPDResTypeTag.D_FLAG_BATCH_TASK_COUNT_CALLBACK);

                    List<RPPOnDTaskListener> listeners = sourceTypeListeners.get(sourceType);
                    if (listeners != null) {
                        // Builds the per-type sublist. Every task is marked deleted during the
                        // scan, even the ones not added to this sublist.
                        List<RPPDTaskInfo> callbackList = new ArrayList<RPPDTaskInfo>();
                        for (int i = taskList.size() - 1; i >= 0; i--) {
                            RPPDTaskInfo info = taskList.get(i);
                            info.setState(RPPDStateTag.D_STATE_DELETED);
                            // Example: with X from PP with needCallbackToSourceTypeAll true and Y
                            // from COMMON with false, PP listeners get [X], COMMON listeners get
                            // [Y] and ALL listeners get [X].
                            if (sourceType == RPPDResTypeTag.D_SOURCE_TYPE_ALL) {
                                if (info.needCallbackToSourceTypeAll()) {
                                    callbackList.add(info);
                                }
                            } else if (info.getSourceType() == sourceType) {
                                callbackList.add(info);
                            }
                        }

                        // A source type with listeners but no matching tasks gets no list
                        // callback, though it already got a count callback above.
                        if (!callbackList.isEmpty()) {
                            for (int i = listeners.size() - 1; i >= 0; i--) {
                                listeners.get(i).onDTaskListDeleted(callbackList, event);
                            }

                        }
                    }
                }
            });

            return true;
        }

        // The fetched flag is not checked directly; getDTaskInfoByUniqueId returns null before
        // loading, so early state changes are dropped.
        @Override
        public boolean onTaskStateChanged(final RPPDTaskInfo taskInfo) throws RemoteException {
            AppRuntime.post(new Runnable() {
                @Override
                public void run() {
                    // Listeners always receive the cached instance, after resetDTaskInfo, rather
                    // than the parcelled copy from the service, so references they hold stay tied
                    // to the cache.
                    final RPPDTaskInfo dTaskInfo = getDTaskInfoByUniqueId(taskInfo.getUniqueId());
                    if (dTaskInfo != null) {
                        dTaskInfo.resetDTaskInfo(taskInfo);

                        // Completion goes through a delayed post, so every completion listener
                        // call and count callback waits for POST_COMPLETED_DELAY. The delayed
                        // runnable reads dTaskInfo when it fires, not when it was scheduled.
                        if (dTaskInfo.isCompleted()) {
                            // 延时250毫秒后回调完成事件
                            AppRuntime.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // For completion, per-task and whole-list listeners get a
                                    // state change, source listeners get onDTaskCompleted, and
                                    // counts are refreshed because the task left the uncompleted
                                    // set.
                                    notifyStateChanged(uniqueIdListeners.get(dTaskInfo.getUniqueId()), dTaskInfo);
                                    notifyStateChanged(wholeTaskListeners, dTaskInfo);
                                    notifyCompleted(sourceTypeListeners.get(dTaskInfo.getSourceType()), dTaskInfo);
                                    if (dTaskInfo.needCallbackToSourceTypeAll()) {
                                        notifyCompleted(sourceTypeListeners.get(RPPDResTypeTag.D_SOURCE_TYPE_ALL), dTaskInfo);
                                    }

                                    // 回调数量改变监听器
                                    notifyDTaskCountChanged(dTaskInfo.getSourceType(), RPPDResTypeTag.D_FLAG_SINGLE_TASK_COUNT_CALLBACK);
                                    if (dTaskInfo.needCallbackToSourceTypeAll()) {
                                        notifyDTaskCountChanged(RPPDResTypeTag.D_SOURCE_TYPE_ALL, RPPDResTypeTag.D_FLAG_SINGLE_TASK_COUNT_CALLBACK);
                                    }
                                }

                                private void notifyStateChanged(List<RPPOnDTaskChangedListener> listeners, RPPDTaskInfo taskInfo) {
                                    if (listeners != null) {
                                        for (int i = listeners.size() - 1; i >= 0; i--) {
                                            RPPOnDTaskChangedListener listener = listeners.get(i);
                                            listener.onDTaskStateChanged(taskInfo);
                                        }
                                    }
                                }

                                private void notifyCompleted(List<RPPOnDTaskListener> listeners, RPPDTaskInfo taskInfo) {
                                    if (listeners != null) {
                                        for (int i = listeners.size() - 1; i >= 0; i--) {
                                            RPPOnDTaskListener listener = listeners.get(i);
                                            listener.onDTaskCompleted(taskInfo);
                                        }
                                    }
                                }
                            }, RPPConfigTag.POST_COMPLETED_DELAY);
                        } else {
                            // The non-completed path runs immediately and sends no count callback.
                            // Source listeners hear only about errors; other state changes reach
                            // just the per-task and whole-list listeners.
                            notifyStateChanged(uniqueIdListeners.get(dTaskInfo.getUniqueId()), dTaskInfo);
                            notifyStateChanged(wholeTaskListeners, dTaskInfo);

                            // Errors are sent to source-type listeners, and to ALL listeners when
                            // the task allows it, after the state-change listeners have already
                            // been told.
                            if (dTaskInfo.isError()) {
                                notifyErrored(sourceTypeListeners.get(dTaskInfo.getSourceType()), dTaskInfo);
                                if (dTaskInfo.needCallbackToSourceTypeAll()) {
                                    notifyErrored(sourceTypeListeners.get(RPPDResTypeTag.D_SOURCE_TYPE_ALL), dTaskInfo);
                                }
                            }
                        }
                    }
                }

                // Same reverse walk as the other notifiers, so a listener may unregister itself
                // from inside onDTaskErrored.
                private void notifyErrored(List<RPPOnDTaskListener> listeners, RPPDTaskInfo taskInfo) {
                    if (listeners != null) {
                        for (int i = listeners.size() - 1; i >= 0; i--) {
                            RPPOnDTaskListener listener = listeners.get(i);
                            listener.onDTaskErrored(taskInfo);
                        }
                    }
                }

                private void notifyStateChanged(List<RPPOnDTaskChangedListener> listeners, RPPDTaskInfo taskInfo) {
                    if (listeners != null) {
                        for (int i = listeners.size() - 1; i >= 0; i--) {
                            RPPOnDTaskChangedListener listener = listeners.get(i);
                            listener.onDTaskStateChanged(taskInfo);
                        }
                    }
                }
            });

            return true;
        }

        // Progress updates go only to per-task and whole-list listeners. Source-type and count
        // listeners are never told about size changes.
        @Override
        public boolean onTaskDSizeChanged(final RPPDTaskInfo taskInfo) throws RemoteException {
            AppRuntime.post(new Runnable() {
                @Override
                public void run() {
                    RPPDTaskInfo dTaskInfo = getDTaskInfoByUniqueId(taskInfo.getUniqueId());
                    if (dTaskInfo != null) {
                        // The old progress is read before resetDTaskInfo so listeners get both
                        // values. Example: a cached 0.4 and an incoming 0.6 reach listeners as
                        // oldSize 0.4 and newSize 0.6.
                        float oldSize = dTaskInfo.getProgress();
                        float newSize = taskInfo.getProgress();

                        // The reset happens before listeners run, so dTaskInfo passed to them
                        // already carries the new progress.
                        dTaskInfo.resetDTaskInfo(taskInfo);

                        List<RPPOnDTaskChangedListener> listeners = uniqueIdListeners.get(dTaskInfo.getUniqueId());
                        if (listeners != null) {
                            for (int i = listeners.size() - 1; i >= 0; i--) {
                                RPPOnDTaskChangedListener listener = listeners.get(i);
                                listener.onDTaskDSizeChanged(dTaskInfo, oldSize, newSize);
                            }
                        }

                        // Whole-list listeners run after the per-task ones for every cached task's
                        // update. No null check is needed because the list is created with the
                        // manager.
                        for (int i = wholeTaskListeners.size() - 1; i >= 0; i--) {
                            RPPOnDTaskChangedListener listener = wholeTaskListeners.get(i);
                            listener.onDTaskDSizeChanged(dTaskInfo, oldSize, newSize);
                        }
                    }
                }
            });

            return true;
        }

        // Any other change to a cached task's info is copied into the cached record and then
        // reported in the same order as a size change.
        @Override
        public boolean onTaskInfoChanged(final RPPDTaskInfo taskInfo) throws RemoteException {
            AppRuntime.post(new Runnable() {
                @Override
                public void run() {
                    RPPDTaskInfo dTaskInfo = getDTaskInfoByUniqueId(taskInfo.getUniqueId());
                    if (dTaskInfo != null) {
                        dTaskInfo.resetDTaskInfo(taskInfo);

                        List<RPPOnDTaskChangedListener> listeners = uniqueIdListeners.get(dTaskInfo.getUniqueId());
                        if (listeners != null) {
                            for (int i = listeners.size() - 1; i >= 0; i--) {
                                RPPOnDTaskChangedListener listener = listeners.get(i);
                                listener.onDTaskInfoChanged(dTaskInfo);
                            }
                        }

                        for (int i = wholeTaskListeners.size() - 1; i >= 0; i--) {
                            RPPOnDTaskChangedListener listener = wholeTaskListeners.get(i);
                            listener.onDTaskInfoChanged(dTaskInfo);
                        }
                    }
                }
            });

            return true;
        }

        // Events are forwarded even before the full list is fetched, because no cache state is
        // involved. eventData is handed over as received.
        @Override
        public boolean onEvent(final int eventType, final Bundle eventData) throws RemoteException {
            AppRuntime.post(new Runnable() {
                @Override
                public void run() {
                    // Reverse order again lets an event listener unregister itself during
                    // dispatch.
                    for (int i = eventListeners.size() - 1; i >= 0; i--) {
                        eventListeners.get(i).onDTaskEventDispatch(eventType, eventData);
                    }
                }
            });

            return true;
        }
    };

    /**
     * Used only by requestDTaskInfoList to ask the service for the full task list.
     */
    private RPPDServiceManager serviceManager = RPPDServiceManager.getInstance();

    // 缓存任务信息
    private LongKeyedMap<RPPDTaskInfo> taskInfoCache = new LongKeyedMap<RPPDTaskInfo>(10);
    // 按任务来源分组注册的监听器
    private IntArrayMap<List<RPPOnDTaskListener>> sourceTypeListeners = new IntArrayMap<List<RPPOnDTaskListener>>(10);
    // 按任务来源分组注册的任务数量监听器
    private IntArrayMap<List<RPPOnDTaskCountChangedListener>> countListeners = new IntArrayMap<List<RPPOnDTaskCountChangedListener>>(5);
    // 按任务ID注册的监听器
    private LongKeyedMap<List<RPPOnDTaskChangedListener>> uniqueIdListeners = new LongKeyedMap<List<RPPOnDTaskChangedListener>>(10);
    // 所有任务变动回调监听器
    private List<RPPOnDTaskChangedListener> wholeTaskListeners = new ArrayList<RPPOnDTaskChangedListener>(5);
    // 事件监听器列表
    private List<RPPOnDTaskEventDispatchListener> eventListeners = new ArrayList<RPPOnDTaskEventDispatchListener>(2);

    /**
     * The null callback means this queued entry yields nothing when replayed. Its job is to create
     * pendingRequests and send the one service request, so a fresh manager always starts loading.
     */
    private RPPDTaskInfoManager() {
        // 初始化时请求全部任务列表
        requestDTaskInfoList(RPPDResTypeTag.D_SOURCE_TYPE_ALL, RPPDResTypeTag.D_STATE_TYPE_ALL, null);
    }

    // 获取单例
    public static RPPDTaskInfoManager getInstance() {
        // The unsynchronized first check skips locking once the instance exists; the second check
        // inside the lock stops two threads from both constructing it.
        if (sInstance == null) {
            synchronized (RPPDTaskInfoManager.class) {
                if (sInstance == null) {
                    sInstance = new RPPDTaskInfoManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * 注册任务变动监听器
     *
     * @param uniqueId 任务唯一标识
     * @param listener 单个任务信息变动监听器
     */
    public void registerDTaskChangedListener(long uniqueId, RPPOnDTaskChangedListener listener) {
        // Duplicates are not filtered, so registering the same listener twice for one uniqueId
        // gives it two callbacks per event. The per-id list is created on first use.
        if (listener != null) {
            List<RPPOnDTaskChangedListener> listeners = uniqueIdListeners.get(uniqueId);
            if (listeners == null) {
                listeners = new ArrayList<RPPOnDTaskChangedListener>(10);
                uniqueIdListeners.put(uniqueId, listeners);
            }

            listeners.add(listener);
        }
    }

    /**
     * 解除任务变动监听器
     *
     * @param uniqueId 任务唯一标识
     * @param listener 单个任务信息变动监听器
     */
    public static void unregisterDTaskChangedListener(long uniqueId, RPPOnDTaskChangedListener listener) {
        // Static so callers can unregister without creating a manager. If none exists there is
        // nothing to remove, and getInstance would otherwise start a new full-list request.
        if (sInstance != null && listener != null) {
            LongKeyedMap<List<RPPOnDTaskChangedListener>> uniqueIdListeners = sInstance.uniqueIdListeners;
            int result = uniqueIdListeners.indexOfKey(uniqueId);
            if (result >= 0) {
                List<RPPOnDTaskChangedListener> listeners = uniqueIdListeners.valueAt(result);
                listeners.remove(listener);
                // Dropping the empty list keeps the map from gaining a key for every task that was
                // ever watched.
                if (listeners.isEmpty()) {
                    uniqueIdListeners.removeAt(result);
                }
            }
        }
    }

    /**
     * 注册任务数量监听器
     *
     * @param sourceType 任务来源
     * @param listener   任务数量变动监听器
     */
    public void registerDTaskCountListener(int sourceType, RPPOnDTaskCountChangedListener listener) {
        // Duplicate registrations are kept, as with per-task listeners, so each copy is called
        // separately.
        if (listener != null) {
            IntArrayMap<List<RPPOnDTaskCountChangedListener>> countListeners = this.countListeners;
            List<RPPOnDTaskCountChangedListener> listeners = countListeners.get(sourceType);
            if (listeners == null) {
                listeners = new ArrayList<RPPOnDTaskCountChangedListener>(10);
                countListeners.put(sourceType, listeners);
            }

            listeners.add(listener);

            // A listener added after loading gets its current uncompleted count at once. One added
            // before loading gets it from the replay in onTaskListFetched instead.
            if (hadDTaskInfoListFetched()) {
                List<RPPDTaskInfo> taskInfoList = queryDTaskInfoList(sourceType, RPPDResTypeTag.D_STATE_TYPE_UN_COMPLETED);
                listener.onDTaskCountChanged(taskInfoList.size(), RPPDResTypeTag.D_FLAG_REQUEST_TASK_COUNT_CALLBACK);
            }
        }
    }

    /**
     * 解除任务数量监听器
     *
     * @param sourceType 任务来源
     * @param listener   任务数量变动监听器
     */
    public static void unregisterDTaskCountListener(int sourceType, RPPOnDTaskCountChangedListener listener) {
        // List.remove drops only the first matching occurrence, so a listener registered twice
        // stays once. The source-type key is removed when its list becomes empty.
        if (sInstance != null && listener != null) {
            IntArrayMap<List<RPPOnDTaskCountChangedListener>> countListeners = sInstance.countListeners;
            int result = countListeners.indexOfKey(sourceType);
            if (result >= 0) {
                List<RPPOnDTaskCountChangedListener> listeners = countListeners.valueAt(result);
                listeners.remove(listener);
                if (listeners.isEmpty()) {
                    countListeners.removeAt(result);
                }
            }
        }
    }

    /**
     * 注册任务信息变动监听器
     *
     * @param sourceType 任务来源
     * @param listener   任务信息变动监听器
     */
    public void registerDTaskListener(int sourceType, RPPOnDTaskListener listener) {
        if (listener != null) {
            IntArrayMap<List<RPPOnDTaskListener>> sourceTypeListeners = this.sourceTypeListeners;
            List<RPPOnDTaskListener> listeners = sourceTypeListeners.get(sourceType);
            if (listeners == null) {
                listeners = new ArrayList<RPPOnDTaskListener>(10);
                sourceTypeListeners.put(sourceType, listeners);
            }

            // Unlike the other register methods, this one skips a listener already present for the
            // same source type, so each gets one callback per event.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /**
     * 解除任务信息变动监听器
     *
     * @param sourceType 任务来源
     * @param listener   任务信息变动监听器
     */
    public static void unregisterDTaskListener(int sourceType, RPPOnDTaskListener listener) {
        // Mirrors the other static unregister methods: no instance or a null listener means
        // nothing is done, and an emptied source-type list is removed.
        if (sInstance != null && listener != null) {
            IntArrayMap<List<RPPOnDTaskListener>> sourceTypeListeners = sInstance.sourceTypeListeners;
            int result = sourceTypeListeners.indexOfKey(sourceType);
            if (result >= 0) {
                List<RPPOnDTaskListener> listeners = sourceTypeListeners.valueAt(result);
                listeners.remove(listener);
                if (listeners.isEmpty()) {
                    sourceTypeListeners.removeAt(result);
                }
            }
        }
    }

    /**
     * 注册整个任务列表变动监听器
     *
     * @param listener 任务变动监听器
     */
    public void registerWholeDTaskChangedListener(RPPOnDTaskChangedListener listener) {
        // Whole-list listeners hear about state, size and info changes of every cached task.
        // Duplicates are not filtered.
        if (listener != null) {
            wholeTaskListeners.add(listener);
        }
    }

    /**
     * 解除整个任务列表变动监听器
     *
     * @param listener 任务变动监听器
     */
    public static void unregisterWholeDTaskChangedListener(RPPOnDTaskChangedListener listener) {
        // Removes a single occurrence, so a listener added twice must be removed twice.
        if (sInstance != null && listener != null) {
            sInstance.wholeTaskListeners.remove(listener);
        }
    }

    /**
     * 注册任务事件监听器
     *
     * @param listener 任务事件监听器
     */
    public void registerDTaskEventListener(RPPOnDTaskEventDispatchListener listener) {
        // Event listeners get every onEvent call from the service, with no source-type or task
        // filter.
        if (listener != null) {
            this.eventListeners.add(listener);
        }
    }

    /**
     * 解除任务事件监听器
     *
     * @param listener 任务事件监听器
     */
    public static void unregisterDTaskEventListener(RPPOnDTaskEventDispatchListener listener) {
        if (sInstance != null && listener != null) {
            sInstance.eventListeners.remove(listener);
        }
    }

    /**
     * The count is recomputed from the cache on each call rather than kept as a counter. The query
     * runs once and its size is shared by all listeners of that source type.
     */
    private void notifyDTaskCountChanged(int sourceType, int type) {
        List<RPPOnDTaskCountChangedListener> listeners = countListeners.get(sourceType);
        if (listeners != null) {
            List<RPPDTaskInfo> taskInfoList = queryDTaskInfoList(sourceType, RPPDResTypeTag.D_STATE_TYPE_UN_COMPLETED);
            for (int i = listeners.size() - 1; i >= 0; i--) {
                RPPOnDTaskCountChangedListener listener = listeners.get(i);
                listener.onDTaskCountChanged(taskInfoList.size(), type);
            }
        }
    }

    /**
     * 请求下载任务列表(进程间通讯)
     *
     * @param sourceType 任务来源
     * @param stateType  任务状态
     * @param callback   任务信息请求回调
     */
    public void requestDTaskInfoList(int sourceType, int stateType, OnDRequestCallback callback) {
        // Before loading, requests are queued and answered when the finished list arrives. Only
        // the first queued request sends the service call, so many early callers cause one service
        // round trip.
        if (!hadDTaskInfoListFetched()) {
            if (pendingRequests == null) {
                pendingRequests = new ArrayList<RPPDRequestTaskInfo>();

                pendingRequests.add(new RPPDRequestTaskInfo(sourceType, stateType, callback));

                serviceManager.requestDTaskInfoList();
            } else {
                pendingRequests.add(new RPPDRequestTaskInfo(sourceType, stateType, callback));
            }
        } else {
            // After loading, the answer comes straight from the cache, still delivered through a
            // posted runnable.
            fetchDTaskInfoListCallback(sourceType, stateType, callback);
        }
    }

    // 将请求回调至UI线程
    private void fetchDTaskInfoListCallback(final int sourceType, final int stateType, final OnDRequestCallback callback) {
        // The query runs inside the posted runnable, so the callback sees the cache as it is when
        // the runnable executes, not when the request was made. The callback's boolean result is
        // ignored.
        AppRuntime.post(new Runnable() {
            @Override
            public void run() {
                // A null callback makes the request a no-op once loaded; before loading it only
                // triggers or joins the fetch.
                if (callback != null) {
                    List<RPPDTaskInfo> sourceList = queryDTaskInfoList(sourceType, stateType);
                    callback.onDTaskInfoListFetched(sourceType, stateType, sourceList);
                }
            }
        });
    }

    /**
     * 根据任务来源和状态类型查询任务列表：2 为未完成的任务，3 为已完成的任务，其余为全部任务
     */
    private List<RPPDTaskInfo> queryDTaskInfoList(int sourceType, int stateType) {
        // A new list is returned on every call, so callers may change it without touching the
        // cache. Before loading it is always empty.
        List<RPPDTaskInfo> sourceList = new ArrayList<RPPDTaskInfo>();

        if (hadDTaskInfoListFetched()) {
            for (int i = taskInfoCache.size() - 1; i >= 0; i--) {
                RPPDTaskInfo taskInfo = taskInfoCache.valueAt(i);
                if (taskInfo != null && taskInfo instanceof RPPDTaskInfo) {
                    // Tasks flagged isNoNeedShowToList are left out only of ALL queries; a query
                    // for their own source type still returns them.
                    if (sourceType == RPPDResTypeTag.D_SOURCE_TYPE_ALL && taskInfo.isNoNeedShowToList()) {
                        continue;
                    }

                    if (sourceType == RPPDResTypeTag.D_SOURCE_TYPE_ALL || sourceType == taskInfo.getSourceType()) {
                        // Any stateType other than the two handled cases falls through with no
                        // filter. Example: with A (COMMON, running), B (PP, completed) and C
                        // (hidden), an ALL query for uncompleted returns [A], and for completed
                        // returns [B].
                        switch (stateType) {
                            case RPPDResTypeTag.D_STATE_TYPE_UN_COMPLETED:
                                if (taskInfo.isCompleted()) {
                                    continue;
                                }
                                break;
                            case RPPDResTypeTag.D_STATE_TYPE_COMPLETED:
                                if (!taskInfo.isCompleted()) {
                                    continue;
                                }
                                break;
                        }

                        sourceList.add(taskInfo);
                    }
                }
            }
        }

        return sourceList;
    }

    /**
     * 查询单个任务信息
     */
    public RPPDTaskInfo getDTaskInfoByUniqueId(long uniqueId) {
        // Returns null for every id until the full list is fetched, even if partial chunks are
        // already cached. Callers and the stub callbacks rely on this to ignore early updates.
        return hadDTaskInfoListFetched() ? taskInfoCache.get(uniqueId) : null;
    }

    /**
     * 查询任务列表
     *
     * @param key   任务信息关键字
     * @param value 任务信息值
     */
    public List<RPPDTaskInfo> getDTaskInfoListByValue(String key, Object value) {
        List<RPPDTaskInfo> taskInfoList = new ArrayList<RPPDTaskInfo>();
        // An empty key, null value or unfinished load gives an empty list. Only String, Integer
        // and Long values are matched; any other value type never matches.
        if (hadDTaskInfoListFetched() && !TextUtils.isEmpty(key) && value != null) {
            for (int i = 0; i < taskInfoCache.size(); i++) {
                RPPDTaskInfo taskInfo = taskInfoCache.valueAt(i);
                if (taskInfo != null) {
                    Bundle b = taskInfo.getBundle();
                    if (value instanceof String) {
                        // An empty or missing string never matches, so searching for an empty
                        // String value returns nothing.
                        String str = b.getString(key);
                        if (!TextUtils.isEmpty(str) && str.equals(value)) {
                            taskInfoList.add(taskInfo);
                        }
                    } else if (value instanceof Integer) {
                        // Bundle.getInt returns 0 for a missing key, so containsKey is also
                        // checked. Otherwise a search for 0 would match every task lacking the
                        // key.
                        int i1 = b.getInt(key);
                        if (b.containsKey(key) && i1 == ((Integer) value).intValue()) {
                            taskInfoList.add(taskInfo);
                        }
                    } else if (value instanceof Long) {
                        long l = b.getLong(key);
                        if (b.containsKey(key) && l == ((Long) value).longValue()) {
                            taskInfoList.add(taskInfo);
                        }
                    }
                }
            }
        }

        return taskInfoList;
    }

    /**
     * Also serves as the public way to tell whether the query methods can return real data yet.
     */
    public boolean hadDTaskInfoListFetched() {
        return taskInfoListFetched;
    }

    /**
     * 判断是否没有下载任务在进行
     */
    public boolean isNoDTaskRunning() {
        // Silent tasks are excluded by default, so a running silent download alone still counts as
        // nothing running.
        return isNoDTaskRunning(false);
    }

    /**
     * 判断是否没有下载任务在进行
     *
     * @param includeSilentTask 是否包含静默下载任务
     */
    public boolean isNoDTaskRunning(boolean includeSilentTask) {
        // The loop stops at the first downloading task that passes the silent filter. Before
        // loading the answer is true, the same as when no task is running.
        if (hadDTaskInfoListFetched()) {
            for (int i = taskInfoCache.size() - 1; i >= 0; i--) {
                RPPDTaskInfo taskInfo = taskInfoCache.valueAt(i);
                if (taskInfo != null) {
                    if (includeSilentTask || !taskInfo.isSilentTask()) {
                        if (taskInfo.isDownloading()) {
                            return false;
                        }
                    }
                }
            }

            return true;
        }

        // True when the list is not yet fetched, so callers cannot tell "nothing running" from
        // "not loaded" without also checking hadDTaskInfoListFetched.
        return true;
    }

    /**
     * 判断是否没有需要展示的下载任务在进行
     */
    public boolean isNoNeedShowDTaskRunning() {
        // Only tasks that pass both hide flags count, so a running task hidden by either flag does
        // not make this return false.
        if (hadDTaskInfoListFetched()) {
            for (int i = taskInfoCache.size() - 1; i >= 0; i--) {
                RPPDTaskInfo taskInfo = taskInfoCache.valueAt(i);
                if (taskInfo != null && !taskInfo.isNoNeedShowToList() && !taskInfo.noNeedShow()) {
                    if (taskInfo.isDownloading()) {
                        return false;
                    }
                }
            }

            return true;
        }

        return true;
    }

    /**
     * 获取正在下载的任务列表
     *
     * @param sourceType 任务来源
     */
    public List<RPPDTaskInfo> getDownloadingDTasks(int sourceType) {
        List<RPPDTaskInfo> resultList = new ArrayList<RPPDTaskInfo>();
        // Downloading tasks are picked from the uncompleted query, so for ALL the tasks hidden
        // from lists are already left out.
        if (hadDTaskInfoListFetched()) {
            List<RPPDTaskInfo> taskInfoList = queryDTaskInfoList(sourceType, RPPDResTypeTag.D_STATE_TYPE_UN_COMPLETED);
            for (int i = taskInfoList.size() - 1; i >= 0; i--) {
                RPPDTaskInfo taskInfo = taskInfoList.get(i);
                if (taskInfo.isDownloading()) {
                    resultList.add(taskInfo);
                }
            }
        }

        return resultList;
    }

    /**
     * 获取正在下载的任务列表
     *
     * @param sourceTypes 任务来源
     */
    public List<RPPDTaskInfo> getDownloadingDTasks(int... sourceTypes) {
        List<RPPDTaskInfo> resultList = new ArrayList<RPPDTaskInfo>();
        if (hadDTaskInfoListFetched()) {
            // Each source type is queried separately and the results are concatenated. A task can
            // appear twice if ALL is passed along with its own source type, and no source types
            // gives an empty list.
            for (int sourceType : sourceTypes) {
                List<RPPDTaskInfo> taskInfoList = queryDTaskInfoList(sourceType, RPPDResTypeTag.D_STATE_TYPE_UN_COMPLETED);
                for (int i = taskInfoList.size() - 1; i >= 0; i--) {
                    RPPDTaskInfo taskInfo = taskInfoList.get(i);
                    if (taskInfo.isDownloading()) {
                        resultList.add(taskInfo);
                    }
                }
            }
        }

        return resultList;
    }

    /**
     * 获取未完成的任务列表
     *
     * @param sourceType 任务来源
     */
    public List<RPPDTaskInfo> getUnCompletedDTasks(int sourceType) {
        List<RPPDTaskInfo> resultList = new ArrayList<RPPDTaskInfo>();

        if (hadDTaskInfoListFetched()) {
            List<RPPDTaskInfo> taskInfoList = queryDTaskInfoList(sourceType, RPPDResTypeTag.D_STATE_TYPE_UN_COMPLETED);
            for (int i = taskInfoList.size() - 1; i >= 0; i--) {
                RPPDTaskInfo taskInfo = taskInfoList.get(i);
                // Only downloading, stopped or errored tasks are kept; an uncompleted task in any
                // other state is left out.
                if (taskInfo.isDownloading() || taskInfo.isStopped() || taskInfo.isError()) {
                    resultList.add(taskInfo);
                }
            }
        }

        return resultList;
    }

    /**
     * 获取下载完成的任务列表
     *
     * @param sourceType 任务来源
     */
    public List<RPPDTaskInfo> getCompletedDTasks(int sourceType) {
        List<RPPDTaskInfo> resultList = new ArrayList<RPPDTaskInfo>();

        // Uses the completed query, so for ALL the result again excludes tasks hidden from lists.
        if (hadDTaskInfoListFetched()) {
            List<RPPDTaskInfo> taskInfoList = queryDTaskInfoList(sourceType, RPPDResTypeTag.D_STATE_TYPE_COMPLETED);
            for (int i = taskInfoList.size() - 1; i >= 0; i--) {
                RPPDTaskInfo taskInfo = taskInfoList.get(i);
                if (taskInfo.isCompleted()) {
                    resultList.add(taskInfo);
                }
            }
        }

        return resultList;
    }

    /**
     * 检查是否存在错误码为 2 的非静默任务
     */
    public boolean has2G3GErrDTask() {
        // Returns false before loading. Otherwise it stops at the first non-silent task whose
        // error code equals D_ERR_2G3G_NETWORK.
        if (hadDTaskInfoListFetched()) {
            for (int i = taskInfoCache.size() - 1; i >= 0; i--) {
                RPPDTaskInfo taskInfo = taskInfoCache.valueAt(i);
                if (taskInfo != null) {
                    if (!taskInfo.isSilentTask() && taskInfo.getErrCode() == RPPDErrTag.D_ERR_2G3G_NETWORK) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * 清空本地缓存的任务信息
     */
    private void clearTaskInfoCache() {
        // Clearing is skipped before loading, so partial chunks stay in the cache of the instance
        // being dropped.
        if (hadDTaskInfoListFetched()) {
            taskInfoCache.clear();
        }
    }

    /**
     * Drops the singleton, so the next getInstance builds a new manager whose constructor starts a
     * fresh full-list request. Listener maps are not cleared, but they go away with the old
     * instance.
     */
    public static void onExit() {
        if (sInstance != null) {
            sInstance.clearTaskInfoCache();
            sInstance = null;
        }
    }

    /**
     * 任务信息请求回调
     */
    public interface OnDRequestCallback {
        /**
         * 下载任务列表返回事件
         *
         * @param sourceType 任务来源
         * @param stateType  任务状态
         * @param taskList   任务列表
         */
        boolean onDTaskInfoListFetched(int sourceType, int stateType, List<RPPDTaskInfo> taskList);
    }
}
