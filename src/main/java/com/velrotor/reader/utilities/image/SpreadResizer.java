package com.velrotor.reader.utilities.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;

import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.android.SystemUtil;

import java.io.FileDescriptor;

/**
 * Decodes images down-sampled toward a requested width and height, optionally reusing bitmap
 * memory from a SpreadCache.
 */
public class SpreadResizer extends SpreadWorker {

    private static final String logTag = SpreadResizer.class.getSimpleName();

    protected int width;
    protected int height;

    /**
     * Constructor
     *
     * @param context
     * @param reqSquareSize
     * @param reqFixedHeight
     */
    public SpreadResizer(Context context, int reqSquareSize, int reqFixedHeight) {
        super(context);
        this.setSize(reqSquareSize, reqFixedHeight);
    }

    public SpreadResizer(Context context, int reqSquareSize) {
        super(context);
        this.setSquareSize(reqSquareSize);
    }

    /**
     * Set size
     *
     * @param reqWidth  - the width
     * @param reqHeight - the height
     */
    private void setSize(int reqWidth, int reqHeight) {
        this.width = reqWidth;
        this.height = reqHeight;
    }

    /**
     * If image has equal dimensions
     *
     * @param reqSize
     */
    public void setSquareSize(int reqSize) {
        setSize(reqSize, reqSize);
    }

    private Bitmap loadResource(int reqResId) {
        return decodeResourceScaled(resources, reqResId, width, height, getCache());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Bitmap processBitmap(Object data, Object optionalData) {
        // data must be the text of an integer resource id. Anything else makes parseInt throw
        // NumberFormatException.
        return loadResource(Integer.parseInt(String.valueOf(data)));
    }

    public static Bitmap decodeResourceScaled(Resources res, int resId, int reqWidth, int reqHeight, SpreadCache cache) {

        // first decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Bounds-only decode: this fills outWidth and outHeight without allocating pixels.
        BitmapFactory.decodeResource(res, resId, options);

        // calculate inSampleSize
        options.inSampleSize = calculateSampleSize(options, reqWidth, reqHeight);

        // reuse memory
        reuseBitmapMemory(options, cache);

        // decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * Decode scaled
     *
     * @param fileDescriptor
     * @param options
     * @param reqWidth
     * @param reqHeight
     * @param cache
     * @return
     */
    public static Bitmap decodeFileScaled(FileDescriptor fileDescriptor, Options options, int reqWidth, int reqHeight, float downScale, SpreadCache cache) {

        // first decode with inJustDecodeBounds=true to check dimensions
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);

        // our downscale effort should take place in the sample size to optimize decoding as well
        options.inSampleSize = (int) (calculateSampleSize(options, reqWidth, reqHeight) / downScale);

        // resize ratios towards the requested width and height
        float resizeW = (float) reqWidth / (float) options.outWidth;
        float resizeH = (float) reqHeight / (float) options.outHeight;

        // With constant sample size we just have to figure out which part of the resize
        // is the defining factor
        options.inScaled = true;
        // The smaller ratio decides, so the result fits inside both limits. With a 4000x3000
        // source, a 1000x1000 request and sample 2, the width decides: inDensity 4000,
        // inTargetDensity 2000. The 2000-wide sampled image is then scaled by 2000/4000 to 1000.
        if (resizeW < resizeH) {
            options.inDensity = options.outWidth;
            options.inTargetDensity = options.inSampleSize * reqWidth;
        } else {
            options.inDensity = options.outHeight;
            options.inTargetDensity = options.inSampleSize * reqHeight;
        }

        // also set our preferred config
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        // decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        // try to reuse bitmap memory
        reuseBitmapMemory(options, cache);

        // decode, recovering from errors
        return decodeFileSafely(fileDescriptor, options);
    }

    /**
     * Decode, retrying without inBitmap on IllegalArgumentException and with a
     * larger sample size on OutOfMemoryError
     *
     * @param fileDescriptor
     * @param options
     * @return
     */
    public static Bitmap decodeFileSafely(FileDescriptor fileDescriptor, Options options) {

        Bitmap bitmap = null;
        try {
            try {
                bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
            } catch (IllegalArgumentException iae) {
                // An IllegalArgumentException here is treated as a rejected inBitmap. The retry
                // decodes into fresh memory.
                L.warn(logTag, iae.getMessage());
                L.warn(logTag, "Bitmap options inDensity=" + options.inDensity);
                L.warn(logTag, "Bitmap options outWidth=" + options.outWidth);
                L.warn(logTag, "Bitmap options outHeight=" + options.outHeight);
                L.warn(logTag, "Bitmap options inBitmap=" + options.inBitmap);
                L.warn(logTag, "Bitmap options inSampleSize=" + options.inSampleSize);

                // try to start over without bitmap and with RGB_565
                options.inBitmap = null;
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
            }
        } catch (OutOfMemoryError oome) {

            // We tried our part and we still get OOM, bail at this point and
            // return null.
            if (options.inSampleSize > 16) {
                L.error(logTag, "Bailing from getting bitmap due to OutOfMemoryError");
            } else {
                L.warn(logTag, "Reducing bitmap to half the size and half the color depth due to OutOfMemoryError.");
                // Each OutOfMemoryError doubles the sample size. Starting from 2 the attempts go
                // 4, 8, 16, 32, and a failure at 32 returns null. inBitmap is kept on these
                // retries.
                options.inSampleSize = options.inSampleSize * 2;
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                bitmap = decodeFileSafely(fileDescriptor, options);
            }
        }

        return bitmap;
    }

    /**
     * Try to reuse memory in the bitmap
     *
     * @param options
     * @param cache
     */
    private static void reuseBitmapMemory(Options options, SpreadCache cache) {

        // set mutable flag
        options.inMutable = true;

        // try to reuse a bitmap
        if (cache != null) {

            // Try and find a bitmap to use for inBitmap
            Bitmap reuse = cache.getReusableBitmap(options);

            // inMutable is set even without a cache, so callers can always draw onto the result.
            // inBitmap is set only when the cache supplies a candidate.
            if (reuse != null) {
                L.debug(logTag, "Loading by reusing memory from bitmap " + reuse.getWidth() + ", " + reuse.getHeight());
                options.inBitmap = reuse;
            }
        }
    }

    /**
     * Calculate the sample size taking width and height of output into account
     *
     * @param options
     * @param reqWidth
     * @param reqHeight
     * @return
     */
    public static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        // Raw height and width of image
        final int inHeight = options.outHeight;
        final int inWidth = options.outWidth;
        int inSampleSize = 1;

        // Example: a 4000x3000 source with a 1000x1000 request. Half sizes are 2000x1500, and the
        // loop stops at 2 because 1500/2 is not above 1000. An image that already fits gets 1, or
        // 2 on low-memory devices.
        if (inHeight > reqHeight || inWidth > reqWidth) {

            // Half height and width of the image
            final int halfHeight = inHeight / 2;
            final int halfWidth = inWidth / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }

            // Additionally cap the total pixel count
            if (SystemUtil.isLowMemoryDevice()) {

                // In case the image has a strange aspect ratio the total pixels
                // might still be too large, so sample down further.
                long totalPixels = (inWidth * inHeight) / (inSampleSize * inSampleSize);

                // The cap is twice the requested pixel count.
                final long bounds = reqWidth * reqHeight * 2;
                // Continuing the example on a low-memory device: 6,000,000 / 4 = 1,500,000 is
                // within a cap of 2,000,000, so the sample size stays 2.
                while (totalPixels > bounds) {
                    L.warn(logTag, "Reducing image size due to total pixel count " + totalPixels + ", cap is " + bounds);
                    totalPixels /= 4;
                    inSampleSize *= 2;
                }
            }
        } else {

            // image already fits, still halve it when the check holds
            inSampleSize = 1 * (SystemUtil.isLowMemoryDevice() ? 2 : 1);
        }

        return inSampleSize;
    }

}
