/*
 * Runs HTTP requests as CachedHttpTask instances, either on a fixed pool of ten threads or on the
 * calling thread. Tasks with a group id are tracked in a shared map from group id to task list:
 * each is added before it starts, and the shared finished listener it is given removes it again,
 * dropping the group once its list is empty. Access to that map and creation of the singleton
 * synchronize on one static lock. getInstance must be called first, since it also hands the
 * HttpConfig to HttpInitializer.
 */
package com.pp.sdk.foundation.http;

import android.content.Context;

import com.pp.sdk.foundation.collection.IntArrayMap;
import com.pp.sdk.foundation.http.handler.HttpConfig;
import com.pp.sdk.foundation.http.handler.HttpInitializer;
import com.pp.sdk.foundation.http.data.HttpError;
import com.pp.sdk.foundation.http.data.HttpResponse;
import com.pp.sdk.foundation.http.transport.CachedHttpTask;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 与pp服务器交互主要类
 * 
 */
public class HttpTaskManager {

    private static volatile HttpTaskManager instance;
    private Context context;
    private ThreadPoolExecutor threadPool;
    /**
     * Names pool threads "PPHttpLoadingTask #1", "#2" and so on, counting across all managers in
     * the process.
     */
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger	counter	= new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            StringBuilder sb = new StringBuilder("PPHttpLoadingTask #");
            sb.append(counter.getAndIncrement());
            return new Thread(r, sb.toString());
        }
    };

    static IntArrayMap<ArrayList<CachedHttpTask>> pendingTasks = new IntArrayMap<ArrayList<CachedHttpTask>>(10);
    static AtomicInteger nextTaskId = new AtomicInteger(1);
    static volatile Object lock = new Object();//保护pendingTasks及单例的创建

    //任务完成时从所属组中移除
    private static final TaskFinishedListener taskFinishedListener = new TaskFinishedListener() {
        @Override
        public void onTaskFinished(int groupId, CachedHttpTask task) {
            // Runs under the same lock as addToPending. A task or group that is not recorded is
            // ignored.
            synchronized (lock) {
                //移除任务
                int index = pendingTasks.indexOfKey(groupId);
                if(index >= 0){                	
                    ArrayList<CachedHttpTask> tasks = pendingTasks.valueAt(index);
                    if (tasks != null) { //集合应该不会为null
                        tasks.remove(task);
                        if (tasks.size() == 0) { //移除此记录
                            pendingTasks.removeAt(index);
                        }
                    }
                }
            }
        }
    };

    private HttpTaskManager(Context context) {
        this.context = context;
        // Core and maximum size are both 10 with an unbounded queue, so at most ten requests run
        // at once and further ones wait. The 10-second keep-alive only applies to threads above
        // the core size, and this pool never creates any.
        threadPool = new ThreadPoolExecutor(10, 10, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                threadFactory);
    }

    /**
     * 获取单例,使用前先调用此方法进行初始化
     * 
     * @param context 上下文,生命周期比此管理类要长
     * @param factory 网络配置
     * @return 单例
     */
    public static HttpTaskManager getInstance(Context context, HttpConfig factory) {
        // Only the first call's context and factory are used; arguments to later calls are
        // ignored.
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new HttpTaskManager(context);
                    HttpInitializer.setHandlerProvider(factory);
                }
            }
        }
        return instance;
    }

    /**
     * 执行一个Http交互任务
     * 
     * @param request 一个请求
     * @param listener 结果监听器
     * @return TaskInfo 包含一些任务执行的附加信息,比如是否要取消等
     */
    public TaskInfo execute(HttpRequest request, ResultListener listener) {
        return submitTask(request, listener, false);
    }

    /**
     * 同execute一样,只是直接在当前线程执行,一般为工作线程
     * 
     * @param request 一个请求
     * @param listener 结果监听器
     * @return TaskInfo 包含一些任务执行的附加信息,比如是否要取消等
     */
    public TaskInfo executeSync(HttpRequest request, ResultListener listener) {
        return submitTask(request, listener, true);
    }

    private TaskInfo submitTask(HttpRequest request, ResultListener listener, boolean sameThread) {
        // A request still holding the default command of -1 is rejected before any task id is
        // taken.
        if (request.command == -1) {
            throw new IllegalStateException("the command id is a invalid value");
        }
        // Ids start at 2, since the counter begins at 1 and is incremented before it is read.
        int taskId = generateTaskId();
        int gKey = request.groupId;
        CachedHttpTask task = new CachedHttpTask(taskId, listener, request,
                gKey == -1 ? null : taskFinishedListener);
        // Registration happens before execution, so the listener's removal, even from a
        // synchronous run, finds the task in its group.
        addToPending(gKey, task);
        if (sameThread) {
            task.executeOnCurrentThread(context);
        } else {
            task.executeOnExecutor(getExecutor(), context);
        }
        // The returned TaskInfo keeps a reference to the task itself alongside its id and command.
        return new TaskInfo(taskId, request.command, task);
    }

    private Executor getExecutor() {
        return threadPool;
    }

    private static int generateTaskId() {
        return nextTaskId.incrementAndGet();
    }

    private void addToPending(int gKey, CachedHttpTask task) {
        if (gKey != -1) {
            synchronized (lock) {
                //按组记录任务
                ArrayList<CachedHttpTask> tasks = pendingTasks.get(gKey);
                if (tasks == null) {
                    tasks = new ArrayList<CachedHttpTask>(3);
                    pendingTasks.put(gKey, tasks);
                }
                tasks.add(task);
            }
        }
    }

    public static interface ResultListener {
        /** 请求出错时回调 */
        boolean onResult(int command, int groupId, HttpRequest request, HttpError error);

        /** 收到响应时回调 */
        boolean onResult(int command, int groupId, HttpRequest request, HttpResponse response);
    }

    /***
     * 由具体的HttpTask在任务完成后回调
     */
    public interface TaskFinishedListener {
        void onTaskFinished(int groupId, CachedHttpTask task);
    }
}
