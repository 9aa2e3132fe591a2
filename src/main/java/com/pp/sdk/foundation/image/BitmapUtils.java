/*
 * Static helpers for Android bitmaps: aspect-preserving scaling, centre cropping, measuring a
 * bitmap's memory, and loading drawable resources. The loaders and the "Safe" setters first try
 * the normal decode or framework call. If that throws OutOfMemoryError, they clear the ImageLoader
 * cache and decode the resource again as RGB_565, which uses half the bytes of ARGB_8888.
 * Resources are always opened through AppRuntime's application context. setResourceSafe picks the
 * image or background path from the view's type.
 */
package com.pp.sdk.foundation.image;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import com.pp.sdk.main.AppRuntime;

import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {

  public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) throws OutOfMemoryError {
    return scaleBitmap(bitmap, width, height, false);
  }

  /**
   * Only one target side is honoured; the other is recomputed from the source ratio. For a 200x400
   * source with target width 100, x < y gives f = 0.5 and height = 200, so the result is 100x200
   * whatever height was passed. Square sources take the else branch, so height drives them. The
   * method is synchronized on the class, so concurrent scales run one at a time.
   */
  public static synchronized Bitmap scaleBitmap(Bitmap bm, int width, int height, boolean filter) throws OutOfMemoryError {
    if (bm == null)
      return null;

    if (bm.isRecycled())
      return null;

    int x = bm.getWidth();
    int y = bm.getHeight();

    // Keep the aspect ratio: the shorter side decides which target dimension is recomputed
    if(x < y) {
        float f = (float)width / (float)x;
        height = (int)((float)y * f);
    } else {
        float f = (float)height / (float)y;
        width = (int)((float)x * f);
    }

    return Bitmap.createScaledBitmap(bm, width, height, filter);
  }

  /**
   * Crops around the centre, and only on the axes where the requested size is smaller than the
   * source. For a 300x200 source and a 100x300 request, only isWidth holds: begx = 100, and the
   * result is 100x200. If neither axis is smaller, the same bitmap object is returned uncopied. A
   * zero width or height returns null.
   */
  public static Bitmap cropBitmap(Bitmap bitmap, int width, int height) {
      if(bitmap == null || width == 0 || height == 0)
          return null;

      boolean isWidth = true;
      boolean isHeight = true;

      Bitmap dstBitmap = bitmap;
      int begx = 0;
      int begy = 0;

      int bWidth = bitmap.getWidth();
      int bHeight = bitmap.getHeight();

      if(width >= bWidth)
          isWidth = false;

      if(height >= bHeight)
          isHeight = false;

      if(isWidth && isHeight) {
          begx = (bWidth - width) / 2;
          begy = (bHeight - height) / 2;
          dstBitmap = Bitmap.createBitmap(bitmap, begx, begy, width, height);
      } else if(isWidth) {
          begx = (bWidth - width) / 2;
          begy = 0;
          dstBitmap = Bitmap.createBitmap(bitmap, begx, begy, width, bHeight);
      } else if(isHeight) {
          begx = 0;
          begy = (bHeight - height) / 2;
          dstBitmap = Bitmap.createBitmap(bitmap, begx, begy, bWidth, height);
      }

      return dstBitmap;
  }

  /**
   * Check how much memory the given bitmap uses
   */
  @TargetApi(Build.VERSION_CODES.KITKAT)
  public static int getBitmapSize(BitmapDrawable value) {
      return getBitmapSize(value.getBitmap());
  }

  @TargetApi(Build.VERSION_CODES.KITKAT)
  public static int getBitmapSize(Bitmap bitmap) {
    if (bitmap == null)
      return 0;

    // From KitKat, the allocation count covers the full buffer of a bitmap decoded into a larger
    // reused one, which can exceed its current width x height bytes.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
      return bitmap.getAllocationByteCount();

      return bitmap.getByteCount();
  }

  /**
   * Clears the image loader's memory cache first to free room for this retry. inPurgeable and
   * inInputShareable let the decoder use memory it can drop and share the input.
   */
  private static Bitmap decodeResourceRgb565(Context context, int resId) {
      ImageLoader.clearCache();
      BitmapFactory.Options opts = new BitmapFactory.Options();
      opts.inPreferredConfig = Bitmap.Config.RGB_565;
      opts.inPurgeable = true;
      opts.inInputShareable = true;
      final InputStream is = AppRuntime.getAppContext().getResources().openRawResource(resId);
      Bitmap b = BitmapFactory.decodeStream(is, null, opts);
      // A failed close is ignored because the bitmap has already been decoded.
      try { is.close(); } catch (IOException e) { }
      return b;
  }

  private static Bitmap decodeResource(int resId) {
      final InputStream is = AppRuntime.getAppContext().getResources().openRawResource(resId);
      Bitmap b = BitmapFactory.decodeStream(is);
      try { is.close(); } catch (IOException e) { }
      return b;
  }

  /**
   * Returns the default-config bitmap, or the RGB_565 one after an OutOfMemoryError, or null if
   * both attempts run out of memory.
   */
  public static Bitmap decodeResourceSafe(int resId) {
      Bitmap ret = null;
      try {
          ret = decodeResource(resId);
      } catch (OutOfMemoryError outofmemory) {
          try {
              ret = decodeResourceRgb565(AppRuntime.getAppContext(), resId);
          } catch (OutOfMemoryError e) {
              e.printStackTrace();
          }
      }

      return ret;
  }

  /**
   * Returns false only when both the framework call and the RGB_565 fallback throw
   * OutOfMemoryError; in that case the view's background is left as it was.
   */
  public static boolean setBackgroundResourceSafe(View view, int resId) {

      final Context context = AppRuntime.getAppContext();

      boolean ret = true;
      try {
          view.setBackgroundResource(resId);
      } catch (OutOfMemoryError om) {
          // the possible reason should be the resource usage, so what we should do is to reduce bitmap size used in this case. Thus, load using
          // RGB_565 first
          try {
              view.setBackgroundDrawable(new BitmapDrawable(decodeResourceRgb565(context, resId)));
          } catch (OutOfMemoryError ome) {
              ret = false;
          }
      }

      return ret;
  }

  /**
   * Same two-step fallback as the background setter, but it sets the ImageView's content instead
   * of its background.
   */
  public static boolean setImageResourceSafe(ImageView iv, int resId) {
      Context context = AppRuntime.getAppContext();

      boolean ret = true;
      try {
          iv.setImageResource(resId);
      } catch (OutOfMemoryError om) {
          // the possible reason should be the resource usage, so what we should do is to reduce bitmap size used in this case. Thus, load using
          // RGB_565 first
          try {
              iv.setImageBitmap(decodeResourceRgb565(context, resId));
          } catch (OutOfMemoryError ome) {
              ret = false;
          }
      }

      return ret;
  }

  public static boolean setResourceSafe(View view, int resId) {
      if (view instanceof ImageView) {
          return setImageResourceSafe((ImageView)view, resId);
      }
      else {
          return setBackgroundResourceSafe(view, resId);
      }
  }

}
