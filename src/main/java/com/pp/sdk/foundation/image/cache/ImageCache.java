/*
 * Image cache with three memory tiers and two disk caches. The hard LruCache is bounded by bitmap
 * bytes; when it evicts an entry, entryRemoved moves it into a weak-reference map. get checks the
 * hard cache, then the weak map, and promotes a live weak hit back into the hard cache. The
 * soft-reference map, capped at ten entries, is filled by putSoft and only read to find mutable
 * bitmaps that a decode can write into as inBitmap. Downloads are written through tempDiskCache
 * editors and handed to imageDiskCache by markEntry. Decoding reads only from imageDiskCache
 * snapshots.
 */
package com.pp.sdk.foundation.image.cache;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.Log;

import com.pp.sdk.foundation.util.LruCache;
import com.pp.sdk.foundation.image.BitmapDecoder;
import com.pp.sdk.foundation.image.BitmapUtils;
import com.pp.sdk.foundation.image.ImageLoader;
import com.pp.sdk.foundation.diskcache.DiskCache;
import com.pp.sdk.foundation.diskcache.DiskCacheBackend;
import com.pp.sdk.foundation.diskcache.ImageDiskCacheParams;
import com.pp.sdk.foundation.image.core.ImageConfig;

import java.io.BufferedOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ImageCache {
    private static final String TAG = "BPPImageCache";

    private DiskCache tempDiskCache, imageDiskCache;
    private LruCache<String, BitmapDrawable> hardCache;
    private Map<String, SoftReference<BitmapDrawable>> softCache;
    private Map<String, WeakReference<BitmapDrawable>> weakCache;

    /**
     * Guards the compound check-then-remove steps on the soft and weak maps in putSoft,
     * getReusableBitmap and get; the synchronized wrappers alone only make single calls atomic.
     */
    private Object cacheLock = new Object();

    private float cacheSizePercent;

    public ImageCache(Context context, float cacheSizePercent, int maxDiskCacheSize) {
        this.cacheSizePercent = cacheSizePercent;

        ImageDiskCacheParams imageParams = new ImageDiskCacheParams(maxDiskCacheSize);
        DiskCacheBackend backend = new DiskCacheBackend();
        imageDiskCache = new DiskCache(imageParams, true);
        tempDiskCache = new DiskCache(backend, true);

        // Registration runs on a background thread, so the constructor returns without waiting for
        // either disk cache to finish registering.
        new Thread(new Runnable() {
            @Override
            public void run() {
                imageDiskCache.register();
                tempDiskCache.register();
            }
        }).start();

        initCaches();
    }

    private void initCaches() {
        // Soft cache for bitmaps kicked out of hard cache
        softCache = Collections.synchronizedMap(new LinkedHashMap<String, SoftReference<BitmapDrawable>>(11, 1, true) {

            @Override
            protected boolean removeEldestEntry(Map.Entry<String, SoftReference<BitmapDrawable>> eldest) {
                if (size() > 10) {
                    return true;
                }
                return false;
            }
        });

        // Drops the eldest entry only when its drawable has been collected, has no bitmap, or has
        // a recycled bitmap. A live eldest is kept, so this map has no size cap while its
        // referents stay alive.
        weakCache = Collections.synchronizedMap(new LinkedHashMap<String, WeakReference<BitmapDrawable>>(20, 0.75f, true) {

            @Override
            protected boolean removeEldestEntry(Map.Entry<String, WeakReference<BitmapDrawable>> eldest) {

                WeakReference<BitmapDrawable> refBitmapDrawable = eldest.getValue();
                if (refBitmapDrawable != null) {
                    BitmapDrawable bmpDrawable = refBitmapDrawable.get();
                    if (bmpDrawable != null) {
                        if(bmpDrawable.getBitmap() != null) {
                            if(!bmpDrawable.getBitmap().isRecycled()) {
                                return false;
                            }
                        }
                    }
                }
                return true;
            }
        });

        // Capacity is in bytes, because sizeOf reports each drawable's bitmap memory. Only real
        // evictions (evicted true) are moved to the weak map. Every removal clears a
        // RecyclingBitmapDrawable's cache-in-use flag, matching the flag that put sets.
        hardCache = new LruCache<String, BitmapDrawable>(calculateCacheSize(cacheSizePercent)) {
            @Override
            protected void entryRemoved(boolean evicted, String key, BitmapDrawable oldValue, BitmapDrawable newValue) {
                if (evicted && (oldValue != null)) {
                    weakCache.put(key, new WeakReference<BitmapDrawable>(oldValue));
                }

                if(ImageLoader.RecyclingBitmapDrawable.class.isInstance(oldValue)) {
                    ((ImageLoader.RecyclingBitmapDrawable)oldValue).setCacheInUse(false);
                }
            }

            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                return BitmapUtils.getBitmapSize(value);
            }
        };
    }

    /**
     * Percent must lie in [0.01, 0.8], or the method throws. The size is maxMemory x percent,
     * capped at 5 MB; a result that rounds to 0 or less becomes 1 MB. With 32 MB max and 0.1, this
     * gives 3,355,443 bytes; with 256 MB and 0.1, 26,843,546 exceeds the cap and 5,242,880 is
     * returned.
     */
    private int calculateCacheSize(float percent) {
        if (percent < 0.01f || percent > 0.8f) {
            throw new IllegalArgumentException("setMemCacheSizePercent - percent must be " + "between 0.01 and 0.8 (inclusive)");
        }

        int cacheSize = 1024 * 1024 * 5;
        long runtime = Runtime.getRuntime().maxMemory();
        int tmp = Math.round((float) runtime * percent);
        cacheSize = tmp > 0 ? tmp : 1024 * 1024;

        if (cacheSize <= 1024 * 1024 * 5) {
            return cacheSize;
        }

        return 1024 * 1024 * 5;
    }

    /**
     * Removing the key from the weak map first keeps a key from sitting in both reference tiers at
     * once.
     */
    public void putSoft(String key, BitmapDrawable value) {
        synchronized (cacheLock) {
            if (weakCache != null) {
                weakCache.remove(key);
            }

            if (softCache != null) {
                softCache.put(key, new SoftReference<BitmapDrawable>(value));
            }
        }
    }

    /**
     * Null keys or values are ignored. The cache-in-use flag is set before insertion so a
     * RecyclingBitmapDrawable is marked while the hard cache holds it.
     */
    public void put(String key, BitmapDrawable value) {
        if(key == null || value == null) {
            return;
        }

        if (ImageLoader.RecyclingBitmapDrawable.class.isInstance(value)) {
            ((ImageLoader.RecyclingBitmapDrawable)value).setCacheInUse(true);
        }
        hardCache.put(key, value);

        if (weakCache.containsKey(key)) {
            weakCache.remove(key);
        } else if (softCache.containsKey(key)) {
            softCache.remove(key);
        }
    }

    /**
     * The unlocked emptiness check is a fast exit. The real scan happens under cacheLock.
     */
    protected Bitmap getReusableBitmap(BitmapFactory.Options options) {

        if (softCache == null || softCache.isEmpty()) {
            return null;
        }

        synchronized (cacheLock) {
            final Iterator<Map.Entry<String, SoftReference<BitmapDrawable>>> iterator = softCache.entrySet().iterator();
            Bitmap bitmap = null;

            // Collected, immutable or recycled entries are purged as the scan passes them. The
            // first fitting bitmap is removed before it is returned, so it cannot be handed to two
            // decodes.
            while (iterator.hasNext()) {
                final Map.Entry<String, SoftReference<BitmapDrawable>> entry = iterator.next();
                final SoftReference<BitmapDrawable> softDrawable = entry.getValue();
                if (softDrawable == null) {
                    iterator.remove();
                    continue;
                }

                final BitmapDrawable drawable = softDrawable.get();
                if (drawable != null) {
                    bitmap = drawable.getBitmap();
                }

                // Some remnants in the soft reference cache are no longer have the drawable.
                if (bitmap == null || !bitmap.isMutable() || bitmap.isRecycled()) {
                    iterator.remove();
                    continue;
                }

                // Check to see it the item can be used for inBitmap
                if (canReuseBitmap(bitmap, options)) {
                    iterator.remove();
                    return bitmap;
                }
            }
        }

        return null;
    }

    /**
     * Before KitKat, a candidate fits only with exactly the same dimensions and inSampleSize 1.
     * From KitKat, it only needs enough bytes. For a 400x300 target at sample 2 and an ARGB_8888
     * candidate: 200 x 150 x 4 = 120,000, so the candidate fits if its allocation is at least
     * 120,000 bytes.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static boolean canReuseBitmap(Bitmap candidate, BitmapFactory.Options targetOptions) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return candidate.getWidth() == targetOptions.outWidth
                    && candidate.getHeight() == targetOptions.outHeight
                    && targetOptions.inSampleSize == 1;
        }

        // From Android 4.4 (KitKat) onward we can re-use use if the byte size of the new bitmap
        // is smaller than the reusable bitmap candidate allocation byte count.
        int width = targetOptions.outWidth / targetOptions.inSampleSize;
        int height = targetOptions.outHeight / targetOptions.inSampleSize;
        // Bytes per pixel come from the candidate's config, not from the target's
        // inPreferredConfig.
        int byteCount = width * height * getBytesPerPixel(candidate.getConfig());
        return byteCount <= candidate.getAllocationByteCount();
    }

    /**
     * Configs not listed, including null, count as 1 byte per pixel.
     */
    private static int getBytesPerPixel(Bitmap.Config config) {
        if (config == Bitmap.Config.ARGB_8888) {
            return 4;
        } else if (config == Bitmap.Config.RGB_565) {
            return 2;
        } else if (config == Bitmap.Config.ARGB_4444) {
            return 2;
        } else if (config == Bitmap.Config.ALPHA_8) {
            return 1;
        }
        return 1;
    }

    /**
     * Writes straight into imageDiskCache, calling edit with false, and returns quietly if no
     * editor is given. result becomes true once compress returns, whatever it returns, and the
     * editor is then committed; if compress throws, the editor is aborted instead. The buffered
     * stream is closed before commit so its bytes reach the entry first.
     */
    public void writeBitmap(String key, Bitmap bmp, Bitmap.CompressFormat format, ImageConfig config) throws IOException, OutOfMemoryError {
        DiskCache.Editor editor = null;
        OutputStream output = null;
        boolean result = false;
        boolean completeEdit = false;
        try {
            editor = imageDiskCache.edit(key, completeEdit);
            if(editor == null) {
                return;
            }
            output = new BufferedOutputStream(editor.newOutputStream());
            if(output != null) {
                bmp.compress(format, config.getCompressQuality(), output);
                result = true;
            }
        } finally {
            if(output != null) {
                output.close();
            }
            if (editor != null) {
                if(result) {
                    editor.commit();
                } else {
                    editor.abort();
                }
            }
        }
    }

    /**
     * The soft map is never consulted here. In this class it is read only by getReusableBitmap.
     */
    public BitmapDrawable get(String key) {
        if (key == null) {
            return null;
        }

        BitmapDrawable result = null;

        // First try the hard reference cache
        result = hardCache.get(key);
        if (result != null) {
            // Bitmap found in hard cache
            return result;
        }

        // Then try the weak reference cache
        synchronized (cacheLock) {
            // Every path through this block removes the key from the weak map. A hit with a live,
            // unrecycled bitmap is moved back into the hard cache; a recycled one yields null.
            final WeakReference<BitmapDrawable> reference = weakCache.get(key);
            if (reference == null) {
                weakCache.remove(key);
                return result;
            }

            result = reference.get();
            if(result == null) {
                weakCache.remove(key);
                return result;
            }

            if(!result.getBitmap().isRecycled()) {
                weakCache.remove(key);
                hardCache.put(key, result);
                return result;
            } else {
                weakCache.remove(key);
                return null;
            }
        }
    }

    /**
     * The weak map is cleared after the hard cache, so anything entryRemoved moves into it during
     * evictAll is dropped as well.
     */
    public void clearCache() {
        if (hardCache != null) {
            hardCache.evictAll();
        }

        if (weakCache != null) {
            weakCache.clear();
        }

        if (softCache != null) {
            softCache.clear();
        }
    }

    /**
     * Editors come from the temp cache, while snapshots and removals use the image cache. An entry
     * written here reaches getSnapshot only after markEntry completes it.
     */
    public DiskCache.Editor openEditor(String key, boolean create) {
        return tempDiskCache.edit(key, create);
    }

    public DiskCache.Snapshot getSnapshot(String key) {
        return imageDiskCache.openSnapshot(key);
    }

    public long getSize(String key) {
        return tempDiskCache.getSize(key);
    }

    public void remove(String key) {
        imageDiskCache.remove(key);
    }

    /**
     * Passes the success flag and imageDiskCache to tempDiskCache's completeEdit for this key.
     */
    public void markEntry(String key, boolean success) {
        tempDiskCache.completeEdit(key, this.imageDiskCache, success);
    }

    /**
     * The snapshot stream is cast to FileInputStream to get a descriptor, so any other stream type
     * throws ClassCastException. The reuse path needs both reuse and memory caching enabled, since
     * its candidates come from the soft map. An IOException is logged and yields null; the stream
     * is closed in every case.
     */
    public Bitmap decodeFromSnapshot(DiskCache.Snapshot snapshot, ImageConfig config) throws OutOfMemoryError {
        Bitmap bitmap = null;
        if (snapshot != null) {
            FileInputStream fileInputStream = (FileInputStream) snapshot.getInputStream();
            if (fileInputStream != null) {
                try {
                    FileDescriptor fileDescriptor = fileInputStream.getFD();
                    if(config.isBitmapReuseEnabled() && config.isMemoryCacheEnabled()) {
                        bitmap = decodeReusingBitmap(fileDescriptor, config);
                    } else {
                        bitmap = decodeFromDescriptor(fileDescriptor, config);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (fileInputStream != null) {
                        try {
                            fileInputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } else {
            Log.w(TAG, "decodeBitmapFromSnapshot snapShot is null");
            return null;
        }

        return bitmap;
    }

    public Bitmap decodeFromDiskKey(String key, ImageConfig config) throws OutOfMemoryError {
        if(key == null || config == null) {
            return null;
        }
        DiskCache.Snapshot snapshot = getSnapshot(key);
        return decodeFromSnapshot(snapshot, config);
    }

    /**
     * A positive configured height selects the sampled decode scaled towards that width and
     * height. Otherwise, the config's own decode options are used unchanged.
     */
    public Bitmap decodeFromDescriptor(FileDescriptor fileDescriptor, ImageConfig config) throws OutOfMemoryError {
        if(fileDescriptor == null) {
            return null;
        }
        Bitmap bitmap = null;
        if (config != null && config.getHeight() > 0) {
            bitmap = BitmapDecoder.decodeSampledFileDescriptor(fileDescriptor, config.getWidth(), config.getHeight());
        } else {
            BitmapFactory.Options options = config.getDecodeOptions();
            bitmap = BitmapDecoder.decodeFileDescriptor(fileDescriptor, options);
        }
        return bitmap;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public Bitmap decodeReusingBitmap(FileDescriptor fileDescriptor, ImageConfig config) throws OutOfMemoryError {
        if(fileDescriptor == null) {
            return null;
        }
        Bitmap bitmap = null;

        if (config != null && config.getHeight() > 0) {
            bitmap = BitmapDecoder.decodeSampledFileDescriptor(fileDescriptor, config.getWidth(), config.getHeight());
        } else {
            int width = config.getOriginalWidth();
            int height = config.getOriginalHeight();

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            if(height > 0 && width > 0) {
                options.outWidth = width;
                options.outHeight = height;
            } else {
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
            }

            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            // A mutable result can later pass getReusableBitmap's isMutable check, once it is
            // placed in the soft map.
            options.inMutable = true;

            // The candidate is removed from the soft map as it is taken, so no other decode can
            // claim it.
            Bitmap inBitmap = getReusableBitmap(options);
            if (inBitmap != null) {
                options.inBitmap = inBitmap;
            }

            // If decoding into the reused bitmap fails with that message, the decode is retried
            // once without inBitmap. Any other throwable, OutOfMemoryError included, is swallowed
            // and null is returned.
            try {
                bitmap = BitmapDecoder.decodeFileDescriptor(fileDescriptor, options);
            } catch (Throwable throwable) {
                if(throwable.getMessage().contains("Problem decoding into existing bitmap")) {
                    options.inBitmap = null;
                    bitmap = BitmapDecoder.decodeFileDescriptor(fileDescriptor, options);
                }
            }
        }

        return bitmap;
    }
}
