package com.pp.sdk.foundation.image;

import android.graphics.Bitmap;

import com.pp.sdk.ui.style.DrawableRes;

import java.lang.ref.WeakReference;

public class PlaceholderHolder {

    private static WeakReference<Bitmap> placeholderRef = null;

    public static Bitmap getPlaceholder() {
        if (placeholderRef == null || placeholderRef.get() == null
                || placeholderRef.get().isRecycled()) {
            placeholderRef = new WeakReference<android.graphics.Bitmap>(
                    BitmapUtils.decodeResourceSafe(DrawableRes.iconDefault));
        }

        return placeholderRef.get();
    }
}
