/*
 * Produces a BitmapDrawable for a view on a background worker. doInBackground first posts any
 * placeholder already in the disk cache, then waits while the displayer is paused, takes a per-url
 * slot in the static LOCKS array and calls loadWithRetry. loadWithRetry repeats processAndCache,
 * which reads the disk cache by hashed key or else loads from the source (network, file or package
 * icon), applies the config's effect and fills the memory and disk caches. onPostExecute and
 * onCancelled act on the view only while it still maps back to this task, and hand the result to
 * the listener or the ImageDisplayer.
 */
package com.pp.sdk.foundation.image;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

import com.pp.sdk.foundation.http.HttpTask;
import com.pp.sdk.foundation.image.cache.ImageCache;
import com.pp.sdk.foundation.diskcache.DiskCache;
import com.pp.sdk.foundation.image.thread.ThreadConfig;
import com.pp.sdk.foundation.image.core.CacheCallback;
import com.pp.sdk.foundation.image.core.ImageConfig;
import com.pp.sdk.foundation.image.core.ImageDisplayer;
import com.pp.sdk.foundation.system.PackageUtils;
import com.pp.sdk.foundation.codec.DigestUtil;

/**
 * 加载Bitmap的任务
 * 
 * 
 */
public class BitmapLoadTask extends HttpTask<String, Long, BitmapDrawable> {

    private static final String TAG = BitmapLoadTask.class.getSimpleName();

    private static LinkedBlockingQueue<BitmapLoadTask> POOL = new LinkedBlockingQueue<BitmapLoadTask>(
            20);

    /**
     * One slot per worker thread. A non-null slot holds the KeyLock of a url being loaded, and
     * null marks a free slot. Reads and writes of the slots happen under synchronized(LOCKS).
     */
    private static KeyLock[] LOCKS = new KeyLock[ThreadConfig.WORK_POOL_SIZE];

    /**
     * Monitor tagged with a url. Tasks for the same url share one instance, so their loads run one
     * after another.
     */
    static class KeyLock {

        public String key;

        public KeyLock(String key) {
            this.key = key;
        }

    }

    protected String url;

    /**
     * Hash of url, set in doInBackground before any disk step. processAndCache and readStream both
     * read and write the disk cache under this key.
     */
    protected String diskKey;

    protected String placeholderUrl;

    /**
     * Computed lazily from placeholderUrl the first time loadPlaceholder needs it.
     */
    protected String placeholderKey;

    /**
     * Passed to every RecyclingBitmapDrawable this task creates. If no callback was set
     * beforehand, doInBackground fills it with a CacheWriteCallback.
     */
    protected CacheCallback saveCallback;

    /**
     * Runnable posted to the controller by loadPlaceholder. It is kept so onPostExecute can cancel
     * it once the real image is ready.
     */
    private PlaceholderTask placeholderTask;

    private LoadingTask loadingTask;

    /**
     * Weak, so a queued or running task does not keep a discarded view alive.
     */
    protected WeakReference<View> viewRef;

    protected ImageDisplayer controller;

    protected ImageConfig options;

    protected ImageLoader.LoadListener listener;

    protected ImageLoader.ProgressListener progressListener;

    protected ImageCache cache;

    protected Context context;

    protected Resources resources;

    /**
     * Timeout in milliseconds, applied to each connection that downloadBitmap opens.
     */
    private int connectTimeout = 5000;

    private int readTimeout = 3000;

    private boolean stopped = false;

    /**
     * Gates both the disk-cache read and write in processAndCache and the FILE source in
     * loadFromSource.
     */
    private boolean diskEnabled = true;

    // 传给onLoadingError的错误类型: 1 表示内存不足, 0 表示其他错误
    private int lastError = 0;

    /**
     * onCached moves the drawable into the loader's soft memory cache only when memory caching and
     * bitmap reuse are both enabled. It returns true only in that case.
     */
    public class CacheWriteCallback implements CacheCallback {

        private String key;

        private ImageConfig options;

        public CacheWriteCallback(String url, ImageConfig options) {
            key = url;
            this.options = options;
        }

        @Override
        public boolean onCached(BitmapDrawable bitmapDraw) {
            boolean status = false;
            ImageLoader loader = ImageLoader.getInstance();
            if (loader != null && options.isMemoryCacheEnabled() && options.isBitmapReuseEnabled()) {
                loader.memoryCache.putSoft(key, bitmapDraw);
                status = true;
            }
            return status;
        }

    }

    /**
     * context and resources stay null when imageView is null. The controller check runs after
     * every field is assigned, so a null controller still fails construction with
     * IllegalStateException.
     */
    public BitmapLoadTask(String url, String placeholderUrl, View imageView, ImageConfig options,
            ImageCache cache, ImageDisplayer controller, ImageLoader.LoadListener loadCallback,
            ImageLoader.ProgressListener progressListener) {
        super();
        this.url = url;
        this.placeholderUrl = placeholderUrl;
        this.viewRef = new WeakReference<View>(imageView);
        this.options = options;
        this.cache = cache;
        this.controller = controller;
        this.listener = loadCallback;
        this.progressListener = progressListener;
        if (imageView != null) {
            context = imageView.getContext();
            resources = context.getResources();
        }
        if (this.controller == null) {
            throw new IllegalStateException("mTaskControler cann't be null");
        }
    }

    /**
     * Derives disk-cache keys from urls, so the same url always maps to the same entry. It is used
     * for the target, the placeholder and scaled keys.
     */
    public static String hashKey(String url) {
        return DigestUtil.digest(url);
    }

    public String getUrl() {
        return url;
    }

    public boolean isSkipMemory() {
        return options == null ? false : options.isSkipMemory();
    }

    /**
     * A missing or non-existent file yields null. A configured height of 0 or less decodes at full
     * size with the config's decode options. Otherwise it decodes with an inSampleSize chosen for
     * the configured width and height.
     */
    protected Bitmap decodeFile(File file, ImageConfig options)
            throws OutOfMemoryError {

        Bitmap bitmap = null;
        if (file != null && file.exists()) {
            if (options == null || options.getHeight() <= 0) {
                bitmap = BitmapDecoder.decodeFile(file.getPath(),
                        options.getDecodeOptions());
            } else {
                bitmap = BitmapDecoder.decodeSampledFile(file.getPath(),
                        options.getWidth(), options.getHeight());
            }
        }
        return bitmap;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /** {@inheritDoc} */
    @Override
    protected BitmapDrawable doInBackground(String... params) {
        // Runs before waitIfPaused, so a cached placeholder is shown even while loading is paused.
        loadPlaceholder();

        diskKey = hashKey(url);
        // 在这里实现程序的暂停
        // 如果一直阻塞, 下面几个disk操作和网络操作也会等待.
        waitIfPaused();

        if (saveCallback == null) {
            saveCallback = new CacheWriteCallback(url, options);
        }
        // The slot is taken under the LOCKS monitor, and then this task blocks on the shared
        // KeyLock. A second task for the same url therefore starts its disk and network work only
        // after the first one finishes.
        int index = acquireSlot(this.url);
        synchronized (LOCKS[index]) {
            try {
                return loadWithRetry();
            } finally {
                synchronized (LOCKS) {
                    LOCKS[index] = null;
                }
            }
        }
    }

    /**
     * 加载图片时尽可能的重试
     * 
     * @return BitmapDrawable
     */

    public BitmapDrawable loadWithRetry() {
        int index = 0;
        do {
            try {
                return processAndCache();
            } catch (OutOfMemoryError outOfMemoryError) {
                lastError = 1;
                outOfMemoryError.printStackTrace();
                clearMemoryCache();
                index++;
            } catch (DiskCache.CacheWriteException cacheException) {
                lastError = 0;
                cacheException.printStackTrace();
                index++;
            } catch (IOException e) {
                lastError = 0;
                e.printStackTrace();
                index++;
            } catch (Throwable e) {
                lastError = 0;
                Log.e(TAG, "error occured in processAndCacheBitmapWithRetry()"
                        + e.getMessage());
                return null;
            }
        } while (index < options.getMaxAttempts() && canLoad(options));
        return null;
    }

    /**
     * A disk hit is wrapped and put in memory. A miss loads from the source and runs the config's
     * effect. When the effect returns a new bitmap, the disk entry is replaced with the processed
     * bitmap, so a later disk hit needs no effect.
     */
    public BitmapDrawable processAndCache() throws OutOfMemoryError,
            IOException {

        Bitmap bitmap = null;
        long start;
        ImageLoader.RecyclingBitmapDrawable recyclingDrawable = null;
        if (canLoad(options) && diskEnabled) {
            start = System.currentTimeMillis();
            bitmap = loadFromDisk(diskKey, options);
            if (bitmap != null) {
                long elapsed = System.currentTimeMillis() - start;
            }
        }
        // A recycled bitmap from disk is treated as a miss and reloaded from the source.
        if (bitmap == null || bitmap.isRecycled()) {
            if (canLoad(options)) {
                start = System.currentTimeMillis();
                bitmap = loadFromSource(url, options);
                long elapsed = System.currentTimeMillis() - start;
            }
            if (bitmap != null) {
                Bitmap newBitmap = options.applyEffect(bitmap);
                if (newBitmap != null && newBitmap != bitmap) {
                    bitmap = newBitmap;
                    // 需要保存到硬盘的
                    cache.remove(diskKey);
                    saveToDisk(diskKey, bitmap, options);
                }

                recyclingDrawable = new ImageLoader.RecyclingBitmapDrawable(resources,
                        bitmap, saveCallback);
                if (canLoad(options)) {
                    saveToMemory(url, recyclingDrawable, options);
                }

                // 只有当isLocalOnly为true时才会进此分支
                if (diskEnabled && options.isLocalOnly()) {
                    start = System.currentTimeMillis();
                    saveToDisk(diskKey, bitmap, options);
                    long elapsed = System.currentTimeMillis() - start;
                }

            }
        } else {
            recyclingDrawable = new ImageLoader.RecyclingBitmapDrawable(resources, bitmap,
                    saveCallback);
            if (canLoad(options)) {
                saveToMemory(url, recyclingDrawable, options);
            }
        }
        return recyclingDrawable;
    }

    /**
     * Loading continues only while the task is not cancelled, the controller is not exiting early,
     * and the view is still bound to this task.
     */
    private boolean canLoad(ImageConfig options) {
        return !isCancelled() && !controller.isExitingEarly()
                && getTargetView(options) != null;
    }

    /**
     * Returns the first free slot and stores in it either the KeyLock already held for this url or
     * a new one. Example: with [A("u1"), null, null] and url "u1", the scan finds the free index 1
     * and the match A, sets LOCKS[1] = A and returns 1, so both tasks synchronize on A.
     */
    protected int acquireSlot(String url) {
        synchronized (LOCKS) {
            // 复用同一url已有的锁, 放到第一个空位上
            int emptyIndex = -1;
            KeyLock match = null;
            for (int i = 0, n = LOCKS.length; i < n; i++) {
                KeyLock slot = LOCKS[i];
                if (slot == null && emptyIndex == -1) {
                    emptyIndex = i;
                    if (match != null) {
                        break;
                    }
                }
                if (match == null && slot != null
                        && ImageLoader.stringsEqual(url, slot.key)) {
                    match = slot;
                    if (emptyIndex != -1) {
                        break;
                    }
                }
            }
            if (match == null) {
                match = new KeyLock(url);
            }
            LOCKS[emptyIndex] = match;
            return emptyIndex;
        }
    }

    /**
     * JPEG is chosen only when the text after the last dot is "jpg" in any case, and every other
     * suffix gives PNG. For example, "x/a.JPG" gives JPEG and "x/a.jpeg" gives PNG. With no dot,
     * lastIndexOf returns -1 and the whole url is compared.
     */
    protected Bitmap.CompressFormat getCompressFormat(String url) {
        Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
        if (url != null) {
            String suffix = url.substring(url.lastIndexOf(".") + 1);
            if (suffix != null && "jpg".equals(suffix.toLowerCase(Locale.CHINA))) {
                format = Bitmap.CompressFormat.JPEG;
            }
        }
        return format;
    }

    /**
     * Blocks on the controller's pause lock. The loop re-checks after each wake-up and ends once
     * paused is cleared or the task can no longer load. Interrupts are swallowed and the wait
     * simply resumes.
     */
    protected void waitIfPaused() {
        if (controller.isPaused() && canLoad(options)) {
            synchronized (controller.getPauseLock()) {
                while (controller.isPaused() && canLoad(options)) {
                    try {
                        controller.getPauseLock().wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
    }

    /**
     * The placeholder comes only from the disk cache, never from its source. With a listener it
     * goes through LoadingTask so the listener can take it over. Without one, PlaceholderTask
     * displays it directly.
     */
    private void loadPlaceholder() throws OutOfMemoryError {

        if (placeholderUrl != null && cache != null) {
            Bitmap placeholder = null;
            if (placeholderKey == null) {
                placeholderKey = hashKey(placeholderUrl);
            }
            placeholder = loadFromDisk(placeholderKey, options);
            if (placeholder != null) {
                if (listener != null) {
                    Drawable drawable = createDrawable(placeholder, options, this);
                    loadingTask = new LoadingTask(placeholderUrl, viewRef.get(), drawable);
                    controller.post(loadingTask);
                } else {
                    placeholderTask = new PlaceholderTask(viewRef.get(), placeholder);
                    controller.post(placeholderTask);
                }
            }
        }
    }

    protected void saveToMemory(String key, BitmapDrawable drawable, ImageConfig options) {
        if (drawable != null && cache != null && options.isMemoryCacheEnabled()) {
            cache.put(key, drawable);
        }
    }

    /**
     * The config's compress format wins, and otherwise the format is guessed from this task's url,
     * not from key. IOException is logged and swallowed, so a failed disk write does not fail the
     * load.
     */
    protected void saveToDisk(String key, Bitmap bitmap, ImageConfig options)
            throws OutOfMemoryError {
        Bitmap.CompressFormat format = options.getCompressFormat();
        if (format == null) {
            format = getCompressFormat(this.url);
        }
        if (bitmap != null && cache != null) {
            try {
                cache.writeBitmap(key, bitmap, format, options);
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }

    @Override
    protected void onCancelled(BitmapDrawable result) {
        View imageView = getTargetView(options);
        if (imageView != null) {
            stopLoadingAnimation(imageView, options);
            if (listener != null) {
                listener.onLoadingCancelled(url, imageView);
            }
        }
    }

    /**
     * If the controller is exiting early, the result is dropped and reported as cancelled. For a
     * null result, the error drawable is shown only when a listener exists and its onLoadingError
     * returns false. On success, pending placeholder runnables are cancelled so they cannot
     * overwrite the image. A listener returning true from onLoadingComplete takes over the
     * display.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onPostExecute(BitmapDrawable result) {
        View target = getTargetView(options);
        if (target != null) {

            if (controller.isExitingEarly()) {
                result = null;
                if (listener != null) {
                    listener.onLoadingCancelled(url, target);
                }
            } else if (result == null && listener != null
                    && !listener.onLoadingError(url, target, lastError)) {
                if (options.getErrorDrawable() != null) {
                    controller.display(target, options.getErrorDrawable(), options);
                }
            }
            if (result != null) {
                if (placeholderUrl != null) {
                    controller.cancel(placeholderTask);
                    controller.cancel(loadingTask);
                }
                if (listener != null) {
                    if (!listener.onLoadingComplete(url, target, result.getBitmap())) {
                        controller.display(target, result, options);
                    }
                } else {
                    controller.display(target, result, options);
                }
            }
            stopLoadingAnimation(target, options);
        }
    }

    /**
     * total[0] is bytes read so far and total[1] is the content length, as published by
     * readStream.
     */
    protected void onProgressUpdate(Long... total) {
        if (progressListener != null && total != null) {
            progressListener.onProgress(url, getTargetView(options), total[0],
                    total[1]);
        }
    }

    /**
     * Returns null once ImageLoader maps the view to another task, for example after the view is
     * reused for a different url. That makes canLoad fail and stops the load.
     */
    private View getTargetView(ImageConfig options) {

        View target = viewRef.get();
        return this != ImageLoader.getTaskFromView(target, options) ? null
                : target;
    }

    /**
     * Chooses the background or the ImageView drawable according to isBackground and the view
     * type. It then clears the task link of a TaskHolder drawable.
     */
    private void stopLoadingAnimation(View imageView, ImageConfig options) {
        Drawable drawable = null;
        if (options.isBackground()) {
            drawable = imageView.getBackground();
        } else {
            if (imageView instanceof ImageView) {
                drawable = ((ImageView) imageView).getDrawable();
            } else {
                drawable = imageView.getBackground();
            }
        }

        if (drawable instanceof ImageLoader.TaskHolder) {
            ((ImageLoader.TaskHolder) drawable).clearTask();
        }

    }

    protected Bitmap loadFromSource(String url, ImageConfig options)
            throws OutOfMemoryError, IOException {
        Bitmap bitmap = null;
        // The source type is read from this.options, while the options argument drives the network
        // check. HTTP and HTTPS are fetched only when connected, FILE is decoded through
        // decodeFile, and other sources return null.
        switch (this.options.getSource()) {
            case HTTP:
            case HTTPS:
                if (options.isConnected()) {
                    bitmap = downloadBitmap(url, options);
                }
                break;
            case FILE:
                if (diskEnabled) {
                    bitmap = decodeFile(new File(url), this.options);
                }
                break;
            case APK_INSTALLED:
                bitmap = PackageUtils.getAppIcon(context, url);
                break;
            case APK_LOCAL:
                bitmap = PackageUtils.getApkIcon(context, url);
                break;
            default:
                break;
        }
        return bitmap;
    }

    /**
     * Downloads the bitmap from url, storing it into the disk cache unless
     * isLocalOnly is set.
     * 
     * @return the downloaded bitmap, or null on failure
     * @throws OutOfMemoryError
     * @throws IOException
     */
    protected Bitmap downloadBitmap(String url, ImageConfig options)
            throws OutOfMemoryError, IOException {
        URL urlObj = null;
        try {
            urlObj = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }

        HttpURLConnection httpConnection = null;
        try {
            httpConnection = (HttpURLConnection) urlObj.openConnection();
            httpConnection.setConnectTimeout(connectTimeout);
            httpConnection.setReadTimeout(readTimeout);

            if (options.isLocalOnly()) {
                if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    return BitmapFactory.decodeStream(
                            new BufferedInputStream(httpConnection.getInputStream()), null,
                            options.getDecodeOptions());
                }
            } else {
                return readStream(httpConnection, 0, options,
                        options.isDiskCacheEnabled());
            }
        } finally {
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
        }
        return null;
    }

    private Bitmap readStream(HttpURLConnection httpConnection,
            long fileLength, ImageConfig options, boolean store)
            throws IOException, OutOfMemoryError {

        DiskCache.Editor editor = null;
        InputStream input = null;
        BufferedOutputStream output = null;
        Bitmap bitmap = null;
        boolean completed = false;
        editor = cache.openEditor(diskKey, store);
        long start = 0;

        // When bytes for this key are already cached, a Range header asks for the rest. It must be
        // set before getResponseCode, because request properties cannot change once connected.
        // start then continues from that offset; for example, with 4096 cached bytes the first 8
        // KiB chunk reports 12288.
        if (store) {
            start = cache.getSize(diskKey);
            if (start > 0) {
                httpConnection.setRequestProperty("Range", "bytes=" + start + "-");
            }
        }

        // fileLength arrives as 0 and is replaced by the content length only when progress is
        // reported.
        if (progressListener != null) {
            fileLength = httpConnection.getContentLength();
        }
        try {
            int responseCode = httpConnection.getResponseCode();
            boolean partialContent = responseCode == HttpURLConnection.HTTP_PARTIAL;
            if (responseCode == HttpURLConnection.HTTP_OK || partialContent) {

                input = httpConnection != null ? new BufferedInputStream(
                        httpConnection.getInputStream()) : null;

                int total = 0;
                byte[] bytes = new byte[8 * 1024];
                if (editor != null) {
                    output = new BufferedOutputStream(editor.newOutputStream());
                    if (output != null) {
                        // Stops early if the task can no longer load. In that case total is not -1
                        // and the entry is not marked complete.
                        while ((total = input.read(bytes)) != -1 && canLoad(this.options)) {
                            output.write(bytes, 0, total);
                            if (progressListener != null) {
                                start += total;
                                publishProgress(Long.valueOf(start), Long.valueOf(fileLength));
                            }
                        }
                        if (total == -1) {
                            output.flush();
                            completed = true;
                        }
                    }
                } else {
                    Log.d(TAG, "bitmap download failed because editor is null" + url);
                }
            }
        } finally {
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
            try {
                if (output != null) {
                    output.close();
                }
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A complete download is marked in the cache and decoded from disk. An incomplete one,
            // including a non-200/206 response, is aborted and the method returns null.
            if (editor != null) {
                if (completed) {
                    commitDownload(diskKey, completed);
                    bitmap = loadFromDisk(diskKey, options);
                    if (bitmap == null) {
                        Log.w(TAG, "bitmap download success but getFromDisk failed after rename "
                                + url);
                    }
                } else {
                    editor.abort();
                }
            }

        }
        return bitmap;
    }

    private void commitDownload(String diskKey, boolean success) {
        cache.markEntry(diskKey, success);
    }

    protected Bitmap loadFromDisk(String key, ImageConfig options)
            throws OutOfMemoryError {
        // Decodes with the config's settings. A miss returns null rather than throwing.
        return cache.decodeFromDiskKey(key, options);
    }

    /**
     * Called after an OutOfMemoryError to free memory before the next attempt.
     */
    protected void clearMemoryCache() {
        if (cache == null) {
            return;
        }
        cache.clearCache();
    }

    /**
     * Bitmaps with a valid nine-patch chunk become a nine-patch drawable and all others a bitmap
     * drawable. Both carry this task as their callback.
     */
    private Drawable createDrawable(Bitmap bitmap, ImageConfig options, BitmapLoadTask task) {
        byte[] chunk = bitmap == null ? null : bitmap.getNinePatchChunk();
        Drawable drawable = null;
        if (chunk != null && NinePatch.isNinePatchChunk(chunk)) {
            drawable = new ImageLoader.RecyclingNinePatchDrawable(bitmap, chunk, new Rect(), null, task);
        } else {
            drawable = new ImageLoader.RecyclingBitmapDrawable(resources, bitmap, task);
        }
        return drawable;
    }

    /**
     * The drawable is built when this runnable is created on the worker. run only displays it, and
     * skips a null view.
     */
    public class PlaceholderTask implements Runnable {

        private View view;

        private Drawable drawable;

        public PlaceholderTask(View view, Bitmap bitmap) {
            this.view = view;
            drawable = createDrawable(bitmap, options, BitmapLoadTask.this);
        }

        public void run() {
            if (controller != null && view != null) {
                controller.display(view, drawable, options);
            }
        }

    }

    /**
     * Offers the placeholder to the listener's onLoadingFallback first. It displays the
     * placeholder itself only when that call returns false.
     */
    private class LoadingTask implements Runnable {

        private View view;

        private Drawable drawable;

        private String key;

        public LoadingTask(String key, View target, Drawable drawable) {
            this.view = target;
            this.drawable = drawable;
            this.key = key;
        }

        @Override
        public void run() {
            if (!listener.onLoadingFallback(url, key, view, drawable)) {
                controller.display(view, drawable, options);
            }
        }

    }
}
