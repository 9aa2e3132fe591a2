/*
 * Declares the settings an image load reads: target and original size, retry count, loading and
 * error images, data source, display mode, and flags for caching, bitmap reuse and progressive
 * loading. It also covers output compression and decode options, and applyEffect for
 * post-processing the decoded Bitmap.
 */
package com.pp.sdk.foundation.image.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.pp.sdk.foundation.image.DisplayMode;
import com.pp.sdk.foundation.image.ImageSource;

/**
 * 加载图片的配置信息
 */
public interface ImageConfig {
    int getWidth();

    int getHeight();

    int getMaxAttempts();

    /**
     * 加载过程中显示的图片
     */
    Bitmap getLoadingBitmap();

    Drawable getErrorDrawable();

    /**
     * 从哪些地方获取数据
     */
    ImageSource getSource();

    DisplayMode getDisplayMode();

    int getCompressQuality();

    boolean isLocalOnly();

    boolean isDiskCacheEnabled();

    boolean isMemoryCacheEnabled();

    boolean isSkipMemory();

    boolean isConnected();

    boolean isBackground();

    int getOriginalWidth();

    int getOriginalHeight();

    boolean isScaled();

    boolean isBitmapReuseEnabled();

    boolean isProgressive();

    Bitmap.CompressFormat getCompressFormat();

    BitmapFactory.Options getDecodeOptions();

    /**
     * 用于对解码后的Bitmap进行额外的处理
     */
    Bitmap applyEffect(Bitmap bitmap);
}
