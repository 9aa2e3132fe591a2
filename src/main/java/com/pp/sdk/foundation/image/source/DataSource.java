/*
 * Abstract ImageConfig whose methods return defaults that a subclass overrides as needed. The
 * defaults are an HTTP source, zero width and height, two attempts, quality 100, and memory and
 * disk caching enabled. The loading bitmap, error drawable, display mode, compress format and
 * decode options all default to null.
 */
package com.pp.sdk.foundation.image.source;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.pp.sdk.foundation.image.DisplayMode;
import com.pp.sdk.foundation.image.ImageSource;
import com.pp.sdk.foundation.image.core.ImageConfig;

/**
 * 图片加载配置的默认值: 网络图片, 原尺寸, 内存和磁盘缓存
 */
public abstract class DataSource implements ImageConfig {
    public int getWidth() { return 0; }
    public int getHeight() { return 0; }
    public int getMaxAttempts() { return 2; }
    public Bitmap getLoadingBitmap() { return null; }
    public Drawable getErrorDrawable() { return null; }
    public ImageSource getSource() { return ImageSource.HTTP; }
    public DisplayMode getDisplayMode() { return null; }
    public int getCompressQuality() { return 100; }
    public boolean isLocalOnly() { return false; }
    public boolean isDiskCacheEnabled() { return true; }
    public boolean isMemoryCacheEnabled() { return true; }
    public boolean isSkipMemory() { return false; }
    /**
     * Unless overridden, the config reports the network as connected.
     */
    public boolean isConnected() { return true; }
    public boolean isBackground() { return false; }
    public int getOriginalWidth() { return 0; }
    public int getOriginalHeight() { return 0; }
    public boolean isScaled() { return false; }
    public boolean isBitmapReuseEnabled() { return false; }
    public boolean isProgressive() { return false; }
    public Bitmap.CompressFormat getCompressFormat() { return null; }
    public BitmapFactory.Options getDecodeOptions() { return null; }
    /**
     * By default the same Bitmap object comes back unchanged, with no copy made.
     */
    public Bitmap applyEffect(Bitmap bitmap) { return bitmap; }
}
