/*
 * A lazily created singleton image source for icons of local apps. It reports APK_LOCAL,
 * local-only loading and no connection, and uses the default icon resource as its loading bitmap.
 * Creating it runs the NetworkState constructor, which registers the shared network listener if
 * none exists yet.
 */
package com.pp.sdk.foundation.image.source;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.pp.sdk.foundation.image.ImageSource;
import com.pp.sdk.main.AppRuntime;
import com.pp.sdk.ui.style.DrawableRes;

/**
 * 本地应用的图标
 */
public class LocalDrawableSource extends NetworkState {

    private static volatile LocalDrawableSource instance;

    public static LocalDrawableSource getInstance() {
        // Double-checked locking on a volatile field creates one instance even when threads race
        // on first use.
        if (instance == null) {
            synchronized (LocalDrawableSource.class) {
                if (instance == null) {
                    instance = new LocalDrawableSource();
                }
            }
        }
        return instance;
    }

    @Override
    public ImageSource getSource() {
        return ImageSource.APK_LOCAL;
    }

    @Override
    public boolean isLocalOnly() {
        return true;
    }

    @Override
    public boolean isConnected() {
        // Returns false whatever the shared connected flag inherited from NetworkState holds.
        return false;
    }

    @Override
    public Bitmap getLoadingBitmap() {
        // Assumes the default icon resource is a BitmapDrawable; the bitmap is fetched again on
        // each call.
        return ((BitmapDrawable) AppRuntime.getAppContext().getResources()
                .getDrawable(DrawableRes.iconDefault)).getBitmap();
    }

}
