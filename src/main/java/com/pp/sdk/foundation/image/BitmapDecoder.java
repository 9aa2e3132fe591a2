package com.pp.sdk.foundation.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileDescriptor;

/**
 * Utils to help save memory.
 * 
 * 
 */
public class BitmapDecoder {

    /**
     * 解码文件获取bitmap
     * 
     * @throws OutOfMemoryError
     * @see BitmapFactory#decodeFile(String, BitmapFactory.Options)
     */
    public synchronized static Bitmap decodeFile(String path, BitmapFactory.Options opts) throws OutOfMemoryError {
        return BitmapFactory.decodeFile(path, opts);
    }

    public static Bitmap decodeFileDescriptor(
            FileDescriptor filedescriptor, BitmapFactory.Options opts) {
        return BitmapFactory.decodeFileDescriptor(filedescriptor, null, opts);
    }

    /**
     * decode bitmap from file descriptor. scale it to target
     * width and height.
     */
    public static Bitmap decodeSampledFileDescriptor(FileDescriptor filedescriptor,
            int reqWidth, int reqHeight) {
        Bitmap ret = null;
        if (filedescriptor != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565; // 可以节省内存。
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(filedescriptor, null, options);

            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            ret = BitmapFactory.decodeFileDescriptor(filedescriptor, null, options);
        }

        return ret;
    }

    /**
     * decode bitmap from file path. scale it to target
     * width and height.
     */
    public synchronized static Bitmap decodeSampledFile(String path, int reqWidth, int reqHeight)
            throws OutOfMemoryError {
        Bitmap ret = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        BitmapFactory.decodeFile(path, options);
        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        ret = BitmapFactory.decodeFile(path, options);

        return ret;
    }

    /**
     * 计算缩放的比例
     * 
     * @param options
     * @param reqWidth
     * @param reqHeight
     * @return 缩放比例
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and
            // width
            if (width > height) {
                inSampleSize = Math.round((float) height / reqHeight);
            } else {
                inSampleSize = Math.round((float) width / reqWidth);
            }

            // This offers some additional logic in case the image has a
            // strange
            // aspect ratio. For example, a panorama may have a much larger
            // width than height. In these cases the total pixels might still
            // end up being too large to fit into memory. So we should
            // be more aggressive with sample down the image (=larger inSampleSize).

            final float totalPixels = width * height;

            final float totalReqPixelsCap = reqWidth * reqHeight * 2;

            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                inSampleSize++;
            }
        }
        return inSampleSize;
    }
}
