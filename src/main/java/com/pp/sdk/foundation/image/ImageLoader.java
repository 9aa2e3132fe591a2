/*
 * Loads images into Android views through one shared loader, which first looks in an in-memory
 * cache and, on a miss, puts a placeholder drawable on the view that weakly holds a new load task,
 * then runs that task on a shared thread pool. Later calls read the placeholder back from the
 * view: a request for the same key is skipped, and a request for a different key cancels the old
 * task. Results pass through applyDrawable, which gives each view its own copy of a recycling
 * drawable and moves display reference counts from the outgoing drawable to the incoming one.
 * Runnables bound for the UI go through one Handler.
 */
package com.pp.sdk.foundation.image;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.pp.sdk.foundation.image.thread.ThreadConfig;
import com.pp.sdk.foundation.image.core.CacheCallback;
import com.pp.sdk.foundation.image.core.ImageConfig;
import com.pp.sdk.foundation.image.core.ImageDisplayer;
import com.pp.sdk.foundation.image.cache.ImageCache;
import com.pp.sdk.foundation.image.source.DefaultOptions;
import com.pp.sdk.main.AppRuntime;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 图片下载、显示工具类，线程池+阻塞工作队列+强弱引用下载线程。
 * 初始化：{@link #initialize(Context, float, int)}
 * 加载图片：{@link #loadImageWithFallback}
 */
public class ImageLoader implements ImageDisplayer {
    /**
     * Created by the first call to initialize; later calls return this same object and ignore
     * their arguments.
     */
    private static ImageLoader instance;

    /**
     * Shared by every task. The pool queues work here once its core threads are busy, and it only
     * adds threads up to the maximum when the queue refuses a task.
     */
    private static BitmapTaskQueue<Runnable> taskQueue = new BitmapTaskQueue<Runnable>();
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger threadCounter = new AtomicInteger(1);

        /** 按序号命名线程 */
        @Override
        public Thread newThread(Runnable r) {
            // Threads are numbered from 1 in creation order, giving "AsyncTask #1", "AsyncTask
            // #2", and so on.
            return new Thread(r, "AsyncTask #" + threadCounter.getAndIncrement());
        }
    };
    /**
     * A keep-alive of 0 seconds means any thread above the core count ends as soon as it has no
     * work.
     */
    private static Executor executor = new ThreadPoolExecutor(
            ThreadConfig.CORE_POOL_SIZE, ThreadConfig.WORK_POOL_SIZE, 0,
            TimeUnit.SECONDS, taskQueue, threadFactory);

    //包内访问权限
    ImageCache memoryCache;
    /**
     * Both flags start false and are not changed in this class, so isPaused and isExitingEarly
     * report false and loading is never held back by them.
     */
    private boolean pauseWork = false;
    private boolean exitTasksEarly = false;
    /**
     * Handed out through getPauseLock as the monitor that users of the ImageDisplayer interface
     * share.
     */
    private final Object pauseWorkLock = new Object();
    /**
     * A Handler built without a Looper binds to the Looper of the thread that creates the loader,
     * so the singleton must first be built on the main thread for post and displayOnMainThread to
     * reach the UI.
     */
    private Handler mainHandler = new Handler();

    /**
     * 私有构造函数，单例
     */
    private ImageLoader() {
    }

    /**
     * 初始化数据，建立ImageCache对象
     *
     * @return ImageLoader对象
     */
    public static ImageLoader initialize(Context context, float memCacheSizePercent, int maxDiskCacheSize) {
        // Only the first call builds the cache; the context and sizes passed on any later call
        // have no effect.
        if (instance == null) {
            instance = new ImageLoader();
            instance.memoryCache = new ImageCache(context, memCacheSizePercent, maxDiskCacheSize);
        }
        return instance;
    }

    /**
     * 初始化cache参数，单例模式，默认为5%
     */
    public static ImageLoader getInstance() {
        if (instance == null) {
            CacheParams cacheParams = createDefaultParams();
            // The defaults (0.05 and 10 MB) pass this check, so it throws only if
            // createDefaultParams is changed to a null or out-of-range value, such as a ratio of
            // 0.8.
            if (cacheParams == null
                    || cacheParams.memCacheSizePercent <= 0
                    || cacheParams.memCacheSizePercent >= 0.8
                    || cacheParams.maxDiskCacheSize <= 0) {
                throw new IllegalStateException("cacheParams must not null " +
                        "and memCacheSizePercent must in (0-0.8), " +
                        "maxDiskCacheSize must >0");
            }
            // Falls back to the application context from AppRuntime, because no caller context is
            // available here.
            instance = initialize(AppRuntime.getAppContext(),
                    cacheParams.memCacheSizePercent,
                    cacheParams.maxDiskCacheSize);
        }
        return instance;
    }

    /**
     * 设置Cache参数，默认写为0.05<br>
     * 若最大容量不满足，可自行修改
     *
     * @return CacheParams对象
     */
    private static CacheParams createDefaultParams() {
        CacheParams cacheParams = new CacheParams();
        cacheParams.memCacheSizePercent = 0.05f;
        // 10 * 1024 * 1024 = 10,485,760 bytes.
        cacheParams.maxDiskCacheSize = 10 * 1024 * 1024;

        return cacheParams;
    }

    /**
     * 获取缓存的bitmap数据
     *
     * @param data 缓存的图片的key
     * @return BitmapDrawable对象
     */
    protected BitmapDrawable getCachedBitmap(String data) {
        // The key has to match how tasks store entries: the raw url for unscaled configs, and
        // buildCacheKey's output for scaled ones.
        return memoryCache.get(data);
    }

    /**
     * 检查两个String对象是否相等，其中一个String对象为null时返回false
     */
    public static boolean stringsEqual(String s1, String s2) {
        // Unlike String.equals, two null strings also count as different here.
        if (s1 == null || s2 == null) {
            return false;
        }
        if (s2 == s1) return true;

        final int len1 = s1.length();
        final int len2 = s2.length();

        if (len2 == len1) {
            // Compares from the last character backward. For example, "a.png" and "b.png" both
            // have length 5, so indexes 4 down to 1 match and the mismatch is found at index 0.
            for (int i = len2 - 1; i >= 0; --i) {
                if (s1.charAt(i) != s2.charAt(i)) {
                    return false;
                }
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Returns true when there is no key, when the view carries no task, or when its task is for
     * another key (that task is cancelled first). Returns false only when a task for the same key
     * is already attached.
     */
    protected boolean shouldLoadImage(String data, View view, ImageConfig config) {

        // A null key always allows a load; loadImageWithFallback then shows the placeholder and
        // reports an error if the url itself is null.
        if (data == null) {
            return true;
        }
        final BitmapLoadTask bitmapWorkerTask = getTaskFromView(view, config);

        // If bitmapWorkerTask not yet initialized or URL is different
        if (bitmapWorkerTask != null) {
            final String bitmapData = bitmapWorkerTask.getUrl();
            if (bitmapData == null || !stringsEqual(bitmapData, data)) {
                // Cancelled before the new placeholder replaces it, so a slower, older task cannot
                // later paint the wrong image into a reused view.
                bitmapWorkerTask.cancel();
            } else {
                // The same work is already in progress
                return false;
            }
        }
        // No task associated with the ImageView,
        // or an existing task was cancelled - decode and set the image

        return true;
    }

    /**
     * Reads the same slot that applyDrawable writes: the background when the config asks for it or
     * the view is not an ImageView, otherwise the ImageView's drawable. config is dereferenced
     * whenever view is non-null.
     */
    public static BitmapLoadTask getTaskFromView(View view,
                                                 ImageConfig config) {
        if (view != null) {
            Drawable drawable = null;
            if (config.isBackground()) {
                drawable = view.getBackground();
            } else if (view instanceof ImageView) {
                ImageView imageView = (ImageView) view;
                drawable = imageView.getDrawable();
            } else {
                drawable = view.getBackground();
            }
            // Only placeholder drawables carry a task. A RecyclingBitmapDrawable built with the
            // callback constructor has no task reference and yields null, as does any other
            // drawable.
            if (drawable instanceof TaskHolder) {
                TaskHolder holder = (TaskHolder) drawable;
                return holder.getTask();
            }
        }
        // return null when not view
        return null;
    }

    /**
     * 在view上显示drawable，FADEIN模式下渐显
     */
    @Override
    public void display(View view, Drawable drawable, ImageConfig config) {

        // With no config, applyDrawable chooses the ImageView drawable or the background from the
        // view type alone.
        if (config == null) {
            applyDrawable(view, drawable, null);
        } else {
            DisplayMode mode = config.getDisplayMode();
            if (mode == null) {
                applyDrawable(view, drawable, config);
            } else {
                switch (mode) {
                    case FADEIN:
                        // The image is not copied here because the wrapper is not a
                        // RecyclingBitmapDrawable; TransitionDrawable is a LayerDrawable, so
                        // setDrawableInUse recurses into it and counts the inner image directly.
                        TransitionDrawable fadein = new TransitionDrawable(
                                new Drawable[]{
                                        new ColorDrawable(android.graphics.Color.TRANSPARENT),
                                        drawable});
                        applyDrawable(view, fadein, config);
                        // The 200 ms crossfade starts after the wrapper is on the view, so the
                        // image fades in from transparent.
                        fadein.startTransition(200);
                        break;
                    default:
                        applyDrawable(view, drawable, config);
                        break;
                }
            }
        }
    }

    /**
     * Each view gets its own copy of a recycling drawable, made with that view's Resources. The
     * copy shares the bitmap, callback and task reference, and it starts with the source's
     * counters.
     */
    @SuppressLint("NewApi")
    private void applyDrawable(View view, Drawable drawable, ImageConfig config) {

        Drawable old;
        if (config != null && config.isBackground()) {
            old = view.getBackground();
            Drawable copy = drawable instanceof RecyclingBitmapDrawable
                    ? ((RecyclingBitmapDrawable) drawable).copyWithResources(view
                    .getResources())
                    : drawable;
            view.setBackgroundDrawable(copy);
            drawable = copy;
        } else if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            old = imageView.getDrawable();
            if (drawable instanceof RecyclingBitmapDrawable) {
                drawable = ((RecyclingBitmapDrawable) drawable).copyWithResources(view
                        .getResources());
            }
            imageView.setImageDrawable(drawable);
        } else {
            old = view.getBackground();
            if (drawable instanceof RecyclingBitmapDrawable) {
                drawable = ((RecyclingBitmapDrawable) drawable).copyWithResources(view
                        .getResources());
            }
            view.setBackgroundDrawable(drawable);
        }
        // The new drawable is marked in use before the old one is released, so a drawable
        // reachable from both never drops to zero between the two calls and triggers the cache
        // callback.
        setDrawableInUse(drawable, true);
        setDrawableInUse(old, false);
    }

    /**
     * Lets code off the UI thread show a result; the Handler runs display on the thread it is
     * bound to.
     */
    public void displayOnMainThread(final View view, final Drawable drawable,
                                    final ImageConfig config) {
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                display(view, drawable, config);
            }
        });
    }

    /**
     * Appends the requested size so that one url decoded at different sizes gets different
     * entries. For example, "a.png" at 100 by 80 gives "a.png100X80". A null url or config gives a
     * null key.
     */
    protected String buildCacheKey(String data, ImageConfig config) {
        if (data == null || config == null) {
            return null;
        }
        return data + config.getWidth() + "X" + config.getHeight();
    }

    /**
     * 加载图片
     */
    public void loadImage(String url, View view,
                          ImageConfig config,
                          LoadListener listener, ProgressListener progressListener) {
        // Same as loadImageWithFallback with no fallback url.
        loadImageWithFallback(url, null,
                              view, config,
                              listener, progressListener);
    }

    /**
     * 加载图片
     * 1.若图片已经在缓存中，则调用{@link LoadListener#onLoadingComplete}回调
     * 2.创建{@link BitmapLoadTask}线程，线程池、线程加入阻塞工作队列
     * 3.显示config默认加载中的图片
     * 4.子线程运行任务
     */
    @SuppressLint("NewApi")
    public void loadImageWithFallback(String url, String fallbackUrl,
                                      View view, ImageConfig config,
                                      LoadListener listener, ProgressListener progressListener) {
        // A null view does nothing, and no listener callback is made.
        if (view != null) {

            // 默认配置
            if (config == null) {
                config = DefaultOptions.getDefaults();
            }

            BitmapDrawable bd = null;
            String key = null;
            // Scaled configs look up the size-qualified key, and unscaled ones look up the raw
            // url.
            if (config.isScaled()) {
                key = buildCacheKey(url, config);
                bd = getCachedBitmap(key);
            } else {
                key = url;
                bd = getCachedBitmap(key);
            }

            if (bd != null) {
                Bitmap bitmap = bd.getBitmap();
                // A recycled or missing bitmap counts as a cache miss and goes on to the load path
                // below.
                if (bitmap != null && !bitmap.isRecycled()) {
                    // Any pending task on the view is cancelled so it cannot overwrite this cached
                    // image when it finishes.
                    final BitmapLoadTask task = getTaskFromView(view, config);
                    if (task != null) {
                        task.cancel();
                    }
                    if (listener != null) {
                        // A listener that returns true takes over display; false lets the default
                        // display run.
                        boolean handled = listener.onLoadingComplete(url, view, bitmap);
                        if (!handled) {
                            display(view, bd, config);
                        }
                    } else {
                        display(view, bd, config);
                    }
                    return;
                }
            }

            // check
            if (shouldLoadImage(key, view, config)) {
                // new
                BitmapLoadTask task = createTask(url,
                                                 fallbackUrl,
                                                 view, config,
                                                 listener,
                                                 progressListener,
                                                 key);
                // The placeholder is the cached fallback image if it is valid, otherwise the
                // config's loading bitmap. fallback becomes null only when the cached fallback is
                // used, and that is the only case where onLoadingFallback fires.
                Bitmap defaultBitmap = config.getLoadingBitmap();
                BitmapDrawable defaultBD = null;
                if (fallbackUrl != null) {
                    defaultBD = getCachedBitmap(fallbackUrl);
                }
                String fallback = fallbackUrl;
                if (defaultBD != null) {
                    Bitmap df = defaultBD.getBitmap();
                    if (df != null && !df.isRecycled()) {
                        defaultBitmap = defaultBD.getBitmap();
                        fallback = null;
                    }
                }

                // createDrawable
                Drawable drawable = createDrawable(view, defaultBitmap,
                                                   task);
                if (listener != null) {
                    if (fallbackUrl != null && fallback == null) {
                        listener.onLoadingFallback(url, fallbackUrl, view,
                                                   drawable);
                    }
                }
                // The placeholder is shown even for a null url; in that case the error is reported
                // with type 0 and no task is started.
                applyDrawable(view, drawable, config);
                if (url == null) {
                    if (listener != null) {
                        listener.onLoadingError(url, view, 0);
                    }
                    return;
                }
                // execute
                task.executeOnExecutor(executor, url);
            }
        }
    }

    /**
     * Scaled tasks receive the size-qualified key and no fallback url, while unscaled tasks
     * receive the fallback url, whose cache key is the url itself.
     */
    private BitmapLoadTask createTask(String url,
                                      String fallbackUrl,
                                      View view,
                                      ImageConfig config,
                                      LoadListener listener,
                                      ProgressListener progressListener,
                                      String key) {
        BitmapLoadTask task = null;
        if (config.isScaled()) {
            task = new ScaledBitmapLoadTask(url, key, view, config,
                                            memoryCache, this, listener, progressListener);
        } else {
            task = new BitmapLoadTask(url, fallbackUrl, view, config,
                                      memoryCache, this, listener, progressListener);
        }
        return task;
    }

    /**
     * A bitmap with a valid nine-patch chunk gets a stretchable placeholder. A null bitmap still
     * produces a RecyclingBitmapDrawable, so the task can be found on the view.
     */
    private Drawable createDrawable(View view, Bitmap defaultBitmap,
                                    BitmapLoadTask task) {
        Drawable drawable = null;
        if (view != null) {
            final byte[] chunk = defaultBitmap == null ? null : defaultBitmap
                    .getNinePatchChunk();
            final boolean isNinePatch = chunk != null
                    && NinePatch.isNinePatchChunk(chunk);
            // drawable chunk
            if (isNinePatch) {
                drawable = new RecyclingNinePatchDrawable(view.getResources(),
                                                          defaultBitmap, chunk, new Rect(), null, task);
            } else {
                drawable = new RecyclingBitmapDrawable(view.getResources(),
                                                       defaultBitmap, task);
            }
        }
        return drawable;
    }

    /**
     * Of these return values, this class reads only the one from onLoadingComplete; the results of
     * onLoadingFallback and onLoadingError are ignored here.
     */
    public interface LoadListener {
        /**
         * 装载图片回调接口
         *
         * @return false use default handler or true not.
         */
        boolean onLoadingCancelled(String url, View view);

        /**
         * 装载图片回调接口
         *
         * @return false use default handler or true not.
         */
        boolean onLoadingComplete(String url, View view, Bitmap bitmap);

        /**
         * 装载图片回调接口
         *
         * @return false use default handler or true not.
         */
        boolean onLoadingError(String url, View view, int errorType);

        /**
         * 装载图片回调接口
         *
         * @return false use default handler or true not.
         */
        boolean onLoadingFallback(String url, String fallbackUrl, View view,
                                  Drawable drawable);

    }

    public interface ProgressListener {
        void onProgress(String url, View view, long loaded, long size);
    }

    /**
     * Implemented by placeholder drawables so the task that will replace them can be found from
     * whatever the view is currently showing.
     */
    public interface TaskHolder {

        BitmapLoadTask getTask();

        void clearTask();
    }

    @Override
    public boolean isPaused() {
        // 默认false, 否则无法加载
        return pauseWork;
    }

    @Override
    public boolean isExitingEarly() {
        // 默认false, 否则无法加载
        return exitTasksEarly;
    }

    @Override
    public Object getPauseLock() {
        return pauseWorkLock;
    }

    /**
     * Keeps two counts: cacheRefCount through setCacheInUse and displayRefCount through setInUse.
     * When both are at zero or below after the drawable has been shown, and its bitmap is still
     * valid, it passes itself to the cache callback.
     */
    public static class RecyclingBitmapDrawable extends BitmapDrawable
            implements TaskHolder {

        private int cacheRefCount = 0;
        private int displayRefCount = 0;

        private boolean hasDisplayed;

        /**
         * When set, every count change and recycle check is forwarded to the parent. The reference
         * is weak, so updates are dropped once the parent is collected.
         */
        private WeakReference<RecyclingBitmapDrawable> parentDrawable;

        /**
         * Held weakly so a placeholder on a view does not keep a finished or abandoned task alive.
         */
        private WeakReference<BitmapLoadTask> taskRef;
        private CacheCallback callback;

        public RecyclingBitmapDrawable(Resources res, Bitmap bitmap,
                                       CacheCallback callback) {
            super(res, bitmap);
            this.callback = callback;
        }

        public RecyclingBitmapDrawable(Resources res, Bitmap bitmap,
                                       BitmapLoadTask task) {
            super(res, bitmap);
            taskRef = new WeakReference<BitmapLoadTask>(task);
        }

        /**
         * Built through the callback constructor, so the task reference is copied in afterward.
         * The counters are a snapshot, and later changes to the source do not reach the copy.
         */
        RecyclingBitmapDrawable copyWithResources(Resources res) {
            RecyclingBitmapDrawable clone = new RecyclingBitmapDrawable(res,
                    getBitmap(), callback);
            clone.cacheRefCount = cacheRefCount;
            clone.displayRefCount = displayRefCount;
            clone.hasDisplayed = hasDisplayed;
            clone.callback = callback;
            clone.taskRef = taskRef;
            if (parentDrawable != null) {
                clone.parentDrawable = parentDrawable;
            }
            return clone;
        }

        @Override
        public BitmapLoadTask getTask() {
            return taskRef == null ? null : taskRef.get();
        }

        @Override
        public void clearTask() {
            if (taskRef != null) {
                taskRef.clear();
            }
        }

        /**
         * hasDisplayed is set on the first increment, so a bitmap that was cached but never shown
         * is not handed to the callback. For example, cache 1 and display 1, then removed from the
         * view (display 0) and from the cache (cache 0), leads to onCached.
         */
        public void setInUse(boolean isInUse) {
            if (parentDrawable != null) {
                RecyclingBitmapDrawable drawable = parentDrawable.get();
                if (drawable != null) {
                    drawable.setInUse(isInUse);
                }
            } else {
                synchronized (this) {
                    if (isInUse) {
                        displayRefCount++;
                        hasDisplayed = true;
                    } else {
                        displayRefCount--;
                    }
                }
                // Check to see if recycle() can be called
                tryRecycle();
            }
        }

        public void setCacheInUse(boolean isCached) {
            if (parentDrawable != null) {
                RecyclingBitmapDrawable drawable = parentDrawable.get();
                if (drawable != null) {
                    drawable.setCacheInUse(isCached);
                }
            } else {
                synchronized (this) {
                    if (isCached) {
                        cacheRefCount++;
                    } else {
                        cacheRefCount--;
                    }
                }
                // Check to see if recycle() can be called
                tryRecycle();
            }
        }

        /**
         * Synchronized with the counter updates, so the counts and the bitmap check are read
         * together. A drawable without a callback, such as a placeholder, never reaches onCached.
         */
        private synchronized void tryRecycle() {
            if (parentDrawable != null) {
                RecyclingBitmapDrawable drawable = parentDrawable.get();
                if (drawable != null) {
                    drawable.tryRecycle();
                }
            } else {
                if (cacheRefCount <= 0 && displayRefCount <= 0 && hasDisplayed
                        && hasValidBitmap() && callback != null) {
                    if (!callback.onCached(this)) {
                    }
                }
            }
        }

        private synchronized boolean hasValidBitmap() {
            Bitmap bitmap = getBitmap();
            return bitmap != null && !bitmap.isRecycled();
        }

        @Override
        public void setBounds(int left, int top, int right, int bottom) {
            super.setBounds(left, top, right, bottom);
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);
        }
    }

    /**
     * Nine-patch placeholder. It only carries the task and keeps no reference counts, so
     * setDrawableInUse leaves it alone.
     */
    public static class RecyclingNinePatchDrawable extends NinePatchDrawable
            implements TaskHolder {

        private final WeakReference<BitmapLoadTask> taskRef;

        public RecyclingNinePatchDrawable(Bitmap bitmap, byte[] chunk,
                                          Rect padding, String srcName, BitmapLoadTask task) {
            super(bitmap, chunk, padding, srcName);
            taskRef = new WeakReference<BitmapLoadTask>(task);
        }

        @SuppressLint("NewApi")
        public RecyclingNinePatchDrawable(Resources res, Bitmap bitmap,
                                          byte[] chunk, Rect padding, String srcName, BitmapLoadTask task) {
            super(res, bitmap, chunk, padding, srcName);
            taskRef = new WeakReference<BitmapLoadTask>(task);
        }

        @Override
        public BitmapLoadTask getTask() {
            // Returns null once the task has been collected or clearTask has run.
            return taskRef.get();
        }

        @Override
        public void clearTask() {
            taskRef.clear();
        }
    }


    // 包装器，调用android.os.Handler.post().
    @Override
    public void post(Runnable r) {
        if (mainHandler != null) {
            mainHandler.post(r);
        }
    }

    @Override
    public void cancel(Runnable r) {
        // Removes a runnable that was posted earlier and has not yet run, for example a queued
        // display for a cancelled task.
        if (mainHandler != null) {
            mainHandler.removeCallbacks(r);
        }
    }

    /**
     * Recursion through LayerDrawable reaches images wrapped by the fade-in transition. Null and
     * all other drawable types are ignored.
     */
    private static void setDrawableInUse(Drawable drawable, boolean inUse) {
        if (drawable instanceof RecyclingBitmapDrawable) {
            RecyclingBitmapDrawable bd = (RecyclingBitmapDrawable) drawable;
            bd.setInUse(inUse);
        } else if (drawable instanceof LayerDrawable) {
            LayerDrawable ld = (LayerDrawable) drawable;
            int n = ld.getNumberOfLayers();
            for (int index = 0; index < n; index++) {
                setDrawableInUse(ld.getDrawable(index), inUse);
            }
        }
    }

    /**
     * Does nothing if the loader was never created; it does not create one.
     */
    public static void clearCache() {
        if (instance != null) {
            instance.memoryCache.clearCache();
        }
    }
}
