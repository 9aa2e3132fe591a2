/*
 * Single-method callback that receives a BitmapDrawable and answers with a boolean.
 */
package com.pp.sdk.foundation.image.core;

import android.graphics.drawable.BitmapDrawable;

/**
 * 图片不再被显示和缓存引用时的回调
 */
public interface CacheCallback {
    boolean onCached(BitmapDrawable drawable);
}
