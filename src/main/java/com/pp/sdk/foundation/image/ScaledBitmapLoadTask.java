/*
 * Loads a resized variant of an image under its own key, scaledKey, hashed for the disk cache.
 * processAndCache tries the scaled disk entry first. Otherwise it scales the original from memory,
 * or loads it from the source, optionally crops it to the configured aspect ratio, and stores the
 * result in memory and on disk under the scaled keys.
 */
package com.pp.sdk.foundation.image;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.View;

import java.io.IOException;

import com.pp.sdk.foundation.image.cache.ImageCache;
import com.pp.sdk.foundation.image.core.ImageConfig;
import com.pp.sdk.foundation.image.core.ImageDisplayer;

/**
 * 加载图片, 会按需缩放图片, 然后显示到控件
 * 
 */
@TargetApi(Build.VERSION_CODES.DONUT)
public class ScaledBitmapLoadTask extends BitmapLoadTask {

    private static final String TAG = ScaledBitmapLoadTask.class.getSimpleName();

    private String scaledDiskKey;

    private String scaledKey;

    public ScaledBitmapLoadTask(String url, String scaledKey, View imageView,
            ImageConfig options, ImageCache cache, ImageDisplayer controller,
            ImageLoader.LoadListener loadCallback,
            ImageLoader.ProgressListener progressListener) {
        // No placeholder url is passed, so the base class never posts a placeholder for scaled
        // loads.
        super(url, null, imageView, options, cache, controller, loadCallback,
                progressListener);
        this.scaledKey = scaledKey;
    }

    @Override
    public BitmapDrawable processAndCache() throws OutOfMemoryError,
            IOException {
        Bitmap bitmap = null;
        ImageLoader.RecyclingBitmapDrawable recyclingDrawable = null;

        if (cache != null) {
            // Hashed lazily once and reused across retries from loadWithRetry.
            if (this.scaledDiskKey == null) {
                this.scaledDiskKey = hashKey(scaledKey);
            }
            bitmap = loadFromDisk(scaledDiskKey, options);
        }

        // The original is reused only from the memory cache under the plain url. Without it, the
        // source is loaded again with the config's size settings.
        if (bitmap == null) {
            BitmapDrawable original = cache == null ? null : cache.get(url);

            if (original == null) {
                // 内存中没有原图, 从来源加载
                bitmap = loadFromSource(url, options);
            } else {
                bitmap = scaleBitmap(original.getBitmap(), options);
            }

            // Cropping runs only for progressive display and after the bitmap is already scaled.
            if (bitmap != null && options.isProgressive()) {
                bitmap = fitBitmap(bitmap, options);
            }

            if (bitmap != null) {
                recyclingDrawable = new ImageLoader.RecyclingBitmapDrawable(resources,
                        bitmap, this.saveCallback);
                saveToMemory(scaledKey, recyclingDrawable, options);
                // Unlike the base class, this always writes to disk under the scaled key, without
                // checking diskEnabled.
                saveToDisk(scaledDiskKey, bitmap, options);
            }

        } else {
            recyclingDrawable = new ImageLoader.RecyclingBitmapDrawable(resources, bitmap,
                    this.saveCallback);
            saveToMemory(scaledKey, recyclingDrawable, options);
        }

        return recyclingDrawable;
    }

    /**
     * 
     * 按options的尺寸,或者原尺寸缩放图片
     * 
     * @param image
     * @param options
     * @return scaled bitmap
     * @throws OutOfMemoryError
     */
    private Bitmap scaleBitmap(Bitmap image, ImageConfig options)
            throws OutOfMemoryError {
        Bitmap result = image;
        // A null config returns the image unchanged.
        if (options != null) {
            int width = options.getWidth();
            int height = options.getHeight();
            result = BitmapUtils.scaleBitmap(image, width, height);
        }
        return result;
    }

    /**
     * 按定义的尺寸裁切图片, 以便适应渐进动画
     * 
     * @param bitmap
     * @param options
     * @return the cropped bitmap
     * @throws OutOfMemoryError
     */
    private Bitmap fitBitmap(Bitmap bitmap, ImageConfig options)
            throws OutOfMemoryError {

        Bitmap result = bitmap;
        if (options != null) {
            int cavW = bitmap.getWidth();
            int cavH = bitmap.getHeight();
            int maxW = options.getWidth();
            int maxH = options.getHeight();
            float aspectRatio = (float) maxW / maxH;
            float picRatioX = (float) maxW / cavW;
            float picRatioY = (float) maxH / cavH;
            int targetW = 0;
            int targetH = 0;
            // The crop keeps the configured width-to-height ratio within the bitmap's bounds.
            // Example: a 100x100 bitmap with a 200x100 target falls to the maxW > cavW branch,
            // giving 100 wide by 100 / 2.0 = 50 high. A 400x300 bitmap with a 200x200 target is no
            // smaller on either axis, so it is cropped to 200x200.
            if (maxW > cavW && maxH > cavH) {
                if (picRatioX > picRatioY) {
                    targetW = cavW;
                    targetH = (int) (targetW / aspectRatio);
                } else {
                    targetH = cavH;
                    targetW = (int) (targetH * aspectRatio);
                }
            } else {
                if (maxH > cavH) {
                    targetW = (int) (cavH * aspectRatio);
                    targetH = cavH;
                } else if (maxW > cavW) {
                    targetW = cavW;
                    targetH = (int) (targetW / aspectRatio);
                } else {
                    targetW = maxW;
                    targetH = maxH;
                }
            }
            result = BitmapUtils.cropBitmap(bitmap, targetW, targetH);
        }

        return result;
    }
}
