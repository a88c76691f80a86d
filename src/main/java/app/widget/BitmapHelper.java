package app.widget;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.util.Log;

/**
 * Helper methods for bitmaps.
 *
 */
public abstract class BitmapHelper {
    /**
     * Log cat tag.
     */
    private static final String TAG = "BitmapHelper";

    /**
     * Calculate an inSampleSize for use in a {@link Options} object when decoding bitmaps
     * using the decode* methods from {@link BitmapFactory}. This implementation calculates
     * the closest inSampleSize that is a power of 2 and will result in the final decoded
     * bitmap having a width and height equal to or larger than the requested width and
     * height.
     *
     * @param options
     *        An options object with out* params already populated (run through a decode*
     *        method with inJustDecodeBounds==true
     *
     * @param reqWidth The requested width of the resulting bitmap
     *
     * @param reqHeight The requested height of the resulting bitmap
     *
     * @return The value to be used for inSampleSize
     */
    public static int calculateInSampleSize(final Options options, final int reqWidth, final int reqHeight) {
        // Returns 1 when the image already fits both requested dimensions; result is always a
        // power of two.
        if (Log.isLoggable(TAG, Log.VERBOSE))
            Log.v(TAG, "calculateInSampleSize(options: " + options + ", reqWidth: " + reqWidth + ", reqHeight: " + reqHeight + ")");
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Sampling starts only if either side exceeds the request.
        if (height > reqHeight || width > reqWidth) {
            // Calculate ratios of height and width to requested height and width
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
                inSampleSize *= 2;
            }
        }
        if (Log.isLoggable(TAG, Log.VERBOSE))
            Log.v(TAG, "calculateInSampleSize(...) inSampleSize: " + inSampleSize);
        return inSampleSize;
    }

    /**
     * Retries decoding with a growing sample size on out-of-memory. Mutates the caller's options.
     * Returns null on any other exception or once the size reaches 16.
     */
    private static Bitmap decodeResourceSafe(final Resources res, final int resId, final Options options) {
        if (Log.isLoggable(TAG, Log.VERBOSE))
            Log.v(TAG, "decodeResourceSafe(res: " + res + ", resId: " + resId + ", options: " + options + ")");
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeResource(res, resId, options);
        } catch (final OutOfMemoryError e) {
            /*
             * Retry with a larger sample size, up to a sample size of 16.
             * At 16 give up and don't decode the bitmap.
             */
            if (options.inSampleSize >= 16) {
                bitmap = null;
            } else {
                // Sample size grows by one, not doubling, so up to 15 recursive retries from 1;
                // the decoder itself rounds non-power-of-two values.
                ++options.inSampleSize;
                bitmap = decodeResourceSafe(res, resId, options);
            }
        } catch (final Exception e) {
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Load and decode a bitmap sampled down towards the requested size.
     *
     * @param res    The resources object containing the image data
     * @param resId  The resource id of the image data
     * @param reqWidth  The width, in pixels, of the desired bitmap
     * @param reqHeight The height, in pixels, of the desired bitmap
     *
     * @return A bitmap sampled down from the original, or <code>null</code> if
     *         it could not be decoded.
     */
    public static Bitmap decodeSampledBitmapFromResource(final Resources res, final int resId, final int reqWidth, final int reqHeight) {
        if (Log.isLoggable(TAG, Log.VERBOSE))
            Log.v(TAG, "decodeSampledBitmapFromResource(res: " + res + ", resId: " + resId + ", reqWidth: " + reqWidth + ", reqHeight: " + reqHeight + ")");
        // First decode with inJustDecodeBounds=true to check dimensions
        final Options options = new Options();
        // Bounds-only pass: fills outWidth/outHeight without allocating pixels, which
        // calculateInSampleSize needs.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        if (Log.isLoggable(TAG, Log.VERBOSE))
            Log.v(TAG, "decodeSampledBitmapFromResource(...) inSampleSize: " + options.inSampleSize);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return decodeResourceSafe(res, resId, options);
    }

    /**
     * Load, decode, resize and recycle a bitmap.
     *
     * @param res    The resources object containing the image data
     * @param resId  The resource id of the image data
     * @param reqWidth  The width, in pixels, of the desired bitmap
     * @param reqHeight The height, in pixels, of the desired bitmap
     *
     * @return A bitmap sampled and resized down from the original, or <code>null</code> if
     *         it could not be decoded.
     */
    public static Bitmap loadScaledBitmap(final Resources res, final int resId, final int reqWidth, final int reqHeight) {
        if (Log.isLoggable(TAG, Log.VERBOSE))
            Log.v(TAG, "loadScaledBitmap(res: " + res + ", resId: " + resId + ", reqWidth: " + reqWidth + ", reqHeight: " + reqHeight + ")");
        final Bitmap origBitmap = decodeSampledBitmapFromResource(res, resId, reqWidth, reqHeight);
        if (origBitmap == null) {
            return null;
        }

        // Stretches to exactly the requested size; the aspect ratio is not preserved.
        final Bitmap resizedBitmap = Bitmap.createScaledBitmap(origBitmap, reqWidth, reqHeight, true);
        // createScaledBitmap returns the same instance when the sizes already match; only a
        // distinct original is recycled.
        if (resizedBitmap != origBitmap) {
            origBitmap.recycle();
        }
        return resizedBitmap;
    }
}
