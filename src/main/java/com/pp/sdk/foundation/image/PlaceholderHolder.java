/*
 * Caches the decoded default icon behind a weak reference. getPlaceholder decodes it again
 * whenever the reference was cleared or the bitmap was recycled.
 */
package com.pp.sdk.foundation.image;

import android.graphics.Bitmap;

import com.pp.sdk.ui.style.DrawableRes;

import java.lang.ref.WeakReference;

public class PlaceholderHolder {

    private static WeakReference<Bitmap> placeholderRef = null;

    public static Bitmap getPlaceholder() {
        Bitmap placeholder = placeholderRef == null ? null : placeholderRef.get();
        if (placeholder == null || placeholder.isRecycled()) {
            placeholder = BitmapUtils.decodeResourceSafe(DrawableRes.iconDefault);
            placeholderRef = new WeakReference<android.graphics.Bitmap>(placeholder);
        }

        return placeholder;
    }
}
