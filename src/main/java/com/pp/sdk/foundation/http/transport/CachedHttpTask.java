/*
 * Runs one HttpRequest as a background task and hands the result to a result listener and a
 * task-finished listener. doInBackground calls fetch. For signed requests, fetch first checks an
 * in-memory entry for the same cache key and waits while another task is still loading it.
 * Otherwise loadResponse reads the database cache or the network, and storePreload publishes the
 * result to any waiting threads. onPostExecute calls finish, which runs deliverResult and then
 * reports to the callback, split per sub-request for batches; onCancelled runs only deliverResult.
 * The static preload map and lock are shared by every instance, so entries and waits span tasks.
 */
package com.pp.sdk.foundation.http.transport;

import android.content.Context;
import android.os.SystemClock;

import com.pp.sdk.foundation.util.LruCache;
import com.pp.sdk.foundation.http.HttpRequest;
import com.pp.sdk.foundation.http.HttpTask;
import com.pp.sdk.foundation.http.HttpTaskManager;
import com.pp.sdk.foundation.http.handler.HttpInitializer;
import com.pp.sdk.foundation.http.handler.DataHandler;
import com.pp.sdk.foundation.http.data.HttpError;
import com.pp.sdk.foundation.http.data.HttpResponse;
import com.pp.sdk.foundation.http.data.RootData;
import com.pp.sdk.foundation.http.cache.CacheDatabase;
import com.pp.sdk.foundation.network.NetworkUtils;

import java.util.List;

public final class CachedHttpTask extends HttpTask {

    private HttpRequest request;

    private HttpTaskManager.ResultListener callback;

    private HttpTaskManager.TaskFinishedListener listener;

    int taskId;

    /**
     * Shared by all tasks and keyed by HttpRequest.getCacheKey(); built with a size of 20.
     */
    private static final LruCache<String, PreloadEntry> preloadCache = new LruCache<>(20);

    /**
     * Guards changes to preloadCache and entry states. It is also the monitor that findPreloaded
     * waits on until storePreload or another writer calls notifyAll.
     */
    private static final Object lock = new Object();

    /**
     * Entry this task registers in findPreloaded when the request has useCache set; storePreload
     * later fills it.
     */
    private PreloadEntry preload;

    public CachedHttpTask(int taskId, HttpTaskManager.ResultListener callback, HttpRequest request,
                          HttpTaskManager.TaskFinishedListener listener) {
        super();
        this.callback = callback;
        this.request = request;
        this.listener = listener;
        this.taskId = taskId;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return fetch(params);
    }

    @Override
    protected void onPostExecute(Object result) {
        finish((RootData) result);
    }

    @Override
    protected void onCancelled(Object result) {
        // A cancelled task skips the callback. deliverResult may still keep a successful signed
        // response in preloadCache.
        deliverResult((RootData) result);
    }

    /**
     * Takes the result from a preload entry if one is ready. Otherwise it loads it, turns any
     * Throwable into an HttpError, and passes it to storePreload so waiting threads are always
     * released.
     */
    protected RootData fetch(Object... params) {

        // 先尝试命中内存缓存
        final HttpRequest r = request;
        RootData result = findPreloaded(r);

        if (result == null) {
            try {
                result = loadResponse((Context) params[0], r, HttpInitializer.getHandler(r));
            } catch (Throwable e) {
                result = new HttpError(-1610612732);
            }
            // 保存结果
            storePreload(result, r);
        }

        // A task without a result listener cancels itself before returning its result.
        if (callback == null) {
            cancel();
        }
        return result;
    }

    /**
     * Only signed requests look up the map. A LOADING entry blocks this thread until its owner
     * sets a result. A failed entry is removed, and because its result is null, this task then
     * registers a fresh LOADING entry, provided useCache is set. Registering under a key that
     * already has an entry throws IllegalStateException.
     */
    private RootData findPreloaded(HttpRequest r) {
        final LruCache<String, PreloadEntry> cache = preloadCache;

        // 需要申明称签名型接口才能使用缓存功能
        RootData result = null;
        PreloadEntry e = null;

        if (r.signed && cache.size() > 0) {
            e = cache.get(r.getCacheKey());
            if (e != null) {
                if (e.isLoading()) {
                    synchronized (lock) {
                        // The state is checked again after each wake-up, because notifyAll wakes
                        // waiters for every key.
                        while (e.isLoading()) {
                            try {
                                // An interrupt is swallowed, so the thread keeps waiting until the
                                // entry leaves LOADING.
                                lock.wait();
                            } catch (InterruptedException ignored) {

                            }
                        }
                    }
                }
                result = e.result;
                if (e.isFailed()) {// 预加载失败,可以删除
                    cache.remove(r.getCacheKey());
                }
            }
        }

        // 第一次访问
        if (result == null) {
            if (r.useCache) {
                synchronized (lock) {
                    if (!cache.containsKey(r.getCacheKey())) {
                        cache.put(r.getCacheKey(), preload = new PreloadEntry());
                    } else {
                        throw new IllegalStateException("this commandId=" + Integer.toHexString(r.command)
                                + ",already had preLoad task");
                    }
                }
            }
        }
        return result;
    }

    /**
     * With cacheTime > 0 the database copy is tried first, and the network is used only when none
     * is stored. Both kinds of bytes go through parser.parseResponse.
     */
    private RootData loadResponse(Context context, HttpRequest req, DataHandler parser) {

        byte[] data = null;
        boolean fetchedFromServer = false;

        long cacheTime = req.cacheTime;

        // 是否加载缓存
        if (cacheTime > 0) {
            data = CacheDatabase.getInstance(context).loadContent(req.command, req.getCacheKey());
        }

        if (data == null) {

            fetchedFromServer = true;
            HttpRequester requester = null;
            byte[] body = null;
            int repeat = 2;
            // Gives the number of attempts: 2 by default, or maxAttempts when that is positive,
            // e.g. maxAttempts 0 gives 2 and maxAttempts 3 gives 3.
            repeat = req.maxAttempts > 0 ? req.maxAttempts : repeat;

            // protocolVersion 2 uses GET with no body; every other value POSTs
            // parser.getPostData().
            switch (req.protocolVersion) {
                case 2: {
                    requester = new GetRequester();
                    break;
                }
                default: {
                    body = parser.getPostData();
                    requester = new PostRequester();
                    break;
                }
            }

            String url = parser.getUrl();
            int errcode = -1610612732;

            HttpRequester.Response response = null;
            // Stops early if the task is cancelled. Each failed or null attempt is followed by a
            // 1000 ms sleep. Success and the offline case break out before that sleep.
            for (int i = 0; i < repeat && !isCancelled(); i++) {
                response = requester.execute(parser.isForm(), url, body);
                if (response != null) {
                    if (response.code == 1) {
                        //当前请求成功
                        data = response.data;
                        req.responseLength = data.length;
                        if (body != null) {
                            req.requestLength = body.length;
                        }
                        break;
                    } else if (!NetworkUtils.isConnected(context)) {
                        errcode = -1610612733;
                        break;
                    } else if (i == repeat - 1) {// 最后一次失败，报相应的错误
                        // Only the last attempt's code is kept. For example, with 2 attempts
                        // failing as A then B, the error uses B. If every response is null, the
                        // default code stays.
                        errcode = response.code;
                    }
                }
                SystemClock.sleep(1000);
            }

            if (data == null) {
                return new HttpError(errcode);
            }
        }

        RootData httpResult = parser.parseResponse(data);
        // Cached bytes that parse to an error are deleted, so the next call goes to the network.
        // One particular parse error code is also reported through logError(-43).
        if (cacheTime > 0 && !fetchedFromServer && httpResult instanceof HttpError) {
            CacheDatabase.getInstance(context).deleteRecord(req.command, req.getCacheKey());

            if(((HttpError) httpResult).errorCode == -1610612729){
                // 上报出错
                PostRequester.logError(-43, parser.getUrl());
            }
        }

        // Only fresh bytes that parse to a successful response are saved, and they are kept for
        // cacheTime.
        if (cacheTime > 0 && fetchedFromServer && httpResult instanceof HttpResponse) {
            CacheDatabase.getInstance(context).saveRecord(req.command, req.getCacheKey(), cacheTime, data);
        }
        return httpResult;
    }

    /**
     * Sets this task's entry to READY or ERROR and wakes every waiter. It depends on findPreloaded
     * having set preload whenever useCache is on and no result was found.
     */
    private void storePreload(RootData r, HttpRequest req) {
        if(req.useCache) {
            synchronized (lock) {
                preload.setResult(r);
                lock.notifyAll();
            }
        }
    }

    /**
     * 结果分发逻辑，根据任务被取消情况而定
     */
    protected void deliverResult(RootData result) {
        // When cancelled, a successful signed response is stored as a READY entry. A later signed
        // request for the same key then gets it without loading.
        if (isCancelled()) {
            // 如果任务要被删除，成功结果转入内存缓存，且不会清理
            if (result instanceof HttpResponse && request.signed) {
                synchronized (lock) {
                    PreloadEntry e = new PreloadEntry();
                    e.setResult(result);
                    preloadCache.put(request.getCacheKey(), e);
                }
            }
        }

        // The finished listener gets the request's groupId for both normal and cancelled
        // completion.
        if (listener != null) {
            listener.onTaskFinished(request.groupId, this);

        }
    }

    /**
     * 结果分发逻辑，根据任务被取消情况而定
     */
    protected void finish(RootData result) {
        // The finished listener is told before any result callback runs.
        deliverResult(result);
        if (callback != null) {
            if (request.isBatch()) {
                reportBatch(request, result);
            } else {
                reportToCallback(request, result);
            }
        }
    }

    /**
     * A null result is replaced with a generic HttpError. Any other non-response result is cast to
     * HttpError.
     */
    private void reportToCallback(HttpRequest req, RootData result) {
        if (result instanceof HttpResponse) {
            callback.onResult(req.command, req.getGroupId(), req, (HttpResponse) result);
        } else {
            if (result == null) {
                result = new HttpError(-1610612732);
            }
            callback.onResult(req.command, req.getGroupId(), req, (HttpError) result);
        }
    }

    /**
     * For a successful batch, child i is reported to sub-request i, and the loop runs over the
     * children list. On failure, every sub-request gets the same HttpError. In both cases the
     * parent's group id is used.
     */
    private void reportBatch(HttpRequest req, RootData result) {
        if (result instanceof HttpResponse) {
            final HttpResponse r = (HttpResponse) result;
            final List<RootData> results = r.getChildren();
            if (req.reportsToSubRequests()) {
                for (int i = 0; i < results.size(); i++) {
                    RootData httpResult = results.get(i);
                    final HttpRequest subRequest = (HttpRequest) req.getSubRequest(i);
                    reportToCallback(subRequest, httpResult);
                }
            } else {
                callback.onResult(req.command, req.getGroupId(), req, r);
            }
        } else {
            final HttpError r = result == null ? new HttpError(
                    -1610612732) : (HttpError) result;
            if (req.reportsToSubRequests()) {
                int n = req.getSubRequestCount();
                for (int i = 0; i < n; i++) {
                    HttpRequest subRequest = (HttpRequest) req.getSubRequest(i);
                    callback.onResult(subRequest.command, req.getGroupId(), subRequest, r);
                }
            } else {
                callback.onResult(req.command, req.getGroupId(), req, r);
            }
        }
    }

    /**
     * Moves from LOADING to READY or ERROR through setResult. Only an HttpResponse is kept as
     * result, so an ERROR entry holds null.
     */
    static class PreloadEntry {
        byte state = LOADING;
        RootData result = null;

        static final byte LOADING = 1;

        static final byte ERROR = 2;

        static final byte READY = 3;

        boolean isLoading() {
            return state == LOADING;
        }

        public boolean isFailed() {
            return state == ERROR;
        }

        public void setResult(RootData r) {
            if (r instanceof HttpResponse) {
                result = r;
                state = READY;
            } else {
                state = ERROR;
            }
        }
    }
}
