/*
 * Loads images from a file path or a content Uri, and scales, crops, rotates, flattens or
 * compresses bitmaps in memory, all through static helpers. The loaders share one pipeline: read
 * only the bounds, build sample-size options from them, decode (a centered region for images wider
 * or taller than 3:1, otherwise the whole image), rotate, then scale. Each step that makes a new
 * bitmap can recycle its input, so a loader hands back only the final bitmap. A null from any step
 * passes through to the result. Failures are logged and become null rather than exceptions.
 */
package com.vivo.widget.gallery.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.vivo.widget.gallery.desktop.WidgetConstant;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class BitmapUtils {

    private static final String TAG = "BitmapUtils";

    /**
     * Reads only the image header through inJustDecodeBounds, so no pixels are allocated, and
     * returns {width, height}. The result stays {0, 0} if opening the file fails, and can hold
     * BitmapFactory's -1 values for a file it cannot decode; createBitmapOptions treats both as
     * unknown.
     */
    public static int[] getBitmapSizeByFilePath(
            String filePath) {
        int[] sizes = new int[2];
        FileInputStream is = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            is = new FileInputStream(filePath);
            BitmapFactory.decodeFileDescriptor(is.getFD(), null, options);
            sizes[0] = options.outWidth;
            sizes[1] = options.outHeight;
        } catch (Exception e) {
            LogUtil.d(TAG, "getBitmapSizeByFilePath:" + e);
        } finally {
            Utils.closeSilently(is);
        }
        return sizes;
    }

    /**
     * Returns the source unchanged, even a null one, for any multiple of 360 such as 0 or -360;
     * otherwise it draws the source through a filtered rotation matrix. The source is recycled
     * only when a new bitmap was actually made, so the returned bitmap is never a recycled one.
     */
    public static Bitmap rotateBitmap(Bitmap source, int rotation,
                                      boolean recycle) {
        if (rotation % 360 == 0) {
            return source;
        } else if (source == null) {
            return null;
        }
        int w = source.getWidth();
        int h = source.getHeight();
        Matrix m = new Matrix();
        m.postRotate(rotation);
        Bitmap bitmap = Bitmap.createBitmap(source, 0, 0, w, h, m, true);
        if (recycle && bitmap != source) {
            source.recycle();
        }
        return bitmap;
    }

    /**
     * Shrinks only when both sides exceed their limits, using the larger of the two ratios so the
     * result still covers both limits: 4000x3000 into 800x800 gives scale max(0.2, 0.267) = 0.267
     * and a 1067x800 result. A bitmap already within either limit comes back untouched and is not
     * recycled.
     */
    public static Bitmap resizeDownScale(Bitmap source, int maxWidth, int maxHeight, boolean recycle) {
        if (source == null) {
            return null;
        }
        int width = source.getWidth();
        int height = source.getHeight();
        float scale = 0;
        if (width > maxWidth && height > maxHeight) {
            scale = Math.max((float) maxWidth / width, (float) maxHeight / height);
        } else {
            return source;
        }
        Bitmap target = Bitmap.createScaledBitmap(source,
                Math.round(source.getWidth() * scale),
                Math.round(source.getHeight() * scale), true);

        if (recycle) {
            source.recycle();
        }
        return target;
    }

    /**
     * Scales so the shorter side equals size, then centers the image on a size x size canvas, so
     * the longer side loses the same amount at each end. For 200x100 with size 50 the scale is
     * 0.5, the drawn image is 100x50, and the translate of (-25, 0) crops 25 pixels from each
     * side.
     */
    public static Bitmap resizeAndCropCenter(Bitmap bitmap, int size, boolean recycle) {
        if (bitmap == null) {
            return null;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (w == size && h == size) {
            return bitmap;
        }
        float scale = (float) size / Math.min(w, h);
        Bitmap target = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        int width = Math.round(bitmap.getWidth() * scale);
        int height = Math.round(bitmap.getHeight() * scale);
        Canvas canvas = new Canvas(target);
        canvas.translate((size - width) / 2f, (size - height) / 2f);
        canvas.scale(scale, scale);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        if (recycle) {
            bitmap.recycle();
        }
        return target;
    }

    /**
     * Before opening, grants read access on the Uri to every package in
     * WidgetConstant.DB_SAFE_PACKAGES. A missing file is logged and yields null. One descriptor
     * serves both the bounds pass and the pixel decode. The scaling step is chosen by the aspect
     * ratio of the stored image, measured before rotation.
     */
    public static Bitmap getBitmapFromUri(Context context, Uri uri, int targetwidth,
                                       int targetheight, int degrees) {
        LogUtil.d(TAG, "getBitmapFromUri<<< uri = " + uri);
        Bitmap bitmap = null;
        ParcelFileDescriptor fileDescriptor = null;
        try {
            for (int i = 0; i < WidgetConstant.DB_SAFE_PACKAGES.length; i++) {
                context.grantUriPermission(WidgetConstant.DB_SAFE_PACKAGES[i], uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            fileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
        } catch (FileNotFoundException e) {
            LogUtil.e(TAG, "getBitmapFromUri e = " + e);
        }
        if (fileDescriptor == null) {
            LogUtil.d(TAG, "getBitmapFromUri >>>  fileDescriptor is null");
            return null;
        }
        int[] sizes = new int[2];
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            FileDescriptor fd = fileDescriptor.getFileDescriptor();
            BitmapFactory.decodeFileDescriptor(fd, null, options);
            sizes[0] = options.outWidth;
            sizes[1] = options.outHeight;
            BitmapFactory.Options bitmapOptions = createBitmapOptions(sizes, targetwidth, targetheight);
            // decodeLargerPic returns null for ordinary aspect ratios or on failure, so the
            // full-image decode below is the fallback.
            bitmap = decodeLargerPic(fd, sizes, bitmapOptions);
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeFileDescriptor(fd, null, bitmapOptions);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "getBitmapFromUri:" + e);
        } finally {
            Utils.closeSilently(fileDescriptor);
        }
        // Rotation and both resize helpers accept null and recycle their input, so a failed decode
        // ends as a null result and no intermediate bitmap outlives this method.
        Bitmap target = rotateBitmap(bitmap, degrees, true);
        // Extreme ratios go to resizeLargerScale, which also trims the result to at most 3:1;
        // other images are only shrunk.
        if (isLargerRate(sizes[0], sizes[1])) {
            target = resizeLargerScale(target, targetwidth, targetheight, true);
        } else {
            target = resizeDownScale(target, targetwidth, targetheight, true);
        }
        if (target != null) {
            LogUtil.d(TAG, "getBitmapFromUri>>> w = " + target.getWidth() + " h = " + target.getHeight());
        } else {
            LogUtil.d(TAG, "getBitmapFromUri>>>");
        }
        return target;
    }

    /**
     * Runs the same pipeline as getBitmapFromUri, but reads the bounds through
     * getBitmapSizeByFilePath and opens the file a second time to read the pixels.
     */
    public static Bitmap getBitmapFromFilePath(String filePath,
                                               int targetwidth, int targetheight, int degrees) {
        LogUtil.d(TAG, "getBitmapFromFilePath<<< filePath = " + filePath);
        int[] sizes = getBitmapSizeByFilePath(filePath);
        FileInputStream is = null;
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options bitmapOptions = createBitmapOptions(sizes, targetwidth, targetheight);
            is = new FileInputStream(filePath);
            FileDescriptor fd = is.getFD();
            bitmap = decodeLargerPic(fd, sizes, bitmapOptions);
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeFileDescriptor(fd, null, bitmapOptions);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "getBitmapFromFilePath:" + e);
        } finally {
            Utils.closeSilently(is);
        }
        Bitmap target = rotateBitmap(bitmap, degrees, true);
        if (isLargerRate(sizes[0], sizes[1])) {
            target = resizeLargerScale(target, targetwidth, targetheight, true);
        } else {
            target = resizeDownScale(target, targetwidth, targetheight, true);
        }
        if (target != null) {
            LogUtil.d(TAG, "getBitmapFromFilePath>>> w = " + target.getWidth() + " h = " + target.getHeight());
        } else {
            LogUtil.d(TAG, "getBitmapFromFilePath>>>");
        }
        return target;
    }

    /**
     * Returns null when either dimension is not positive, which makes the decoders use full size
     * and their default config. Otherwise it gets the subsampling factor from
     * Utils.calculateSamleSize and raises anything below 1 to 1, since inSampleSize expects a
     * positive value.
     */
    private static BitmapFactory.Options createBitmapOptions(int[] sizes, int targetwidth, int targetheight) {
        BitmapFactory.Options options;
        int w = sizes[0];
        int h = sizes[1];
        if (w > 0 && h > 0) {
            int sampleSize = Utils.calculateSamleSize(w, h, targetwidth, targetheight);
            if (sampleSize <= 0) {
                sampleSize = 1;
            }

            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        } else {
            options = null;
        }
        return options;
    }

    /**
     * Unlike the other loaders, never uses region decoding: it decodes the whole image with
     * subsampling, rotates it, then crop-fills it to exactly width x height with resizeCropBitmap.
     */
    public static Bitmap getBitmapForWallPaper(String filePath, int width, int height, int degrees) {
        LogUtil.d(TAG, "getBitmapForWallPaper <<< filePath = " + filePath);

        int[] sizes = getBitmapSizeByFilePath(filePath);
        Bitmap bitmap = null;
        FileInputStream is = null;
        try {
            BitmapFactory.Options options = createBitmapOptions(sizes, width, height);
            is = new FileInputStream(filePath);
            bitmap = BitmapFactory.decodeFileDescriptor(is.getFD(), null, options);
        } catch (Exception e) {
            LogUtil.d(TAG, "getBitmapForWallPaper:" + e);
        } finally {
            Utils.closeSilently(is);
        }
        if (bitmap != null) {
            LogUtil.d(TAG, "bitmap width = " + bitmap.getWidth() + " height = " + bitmap.getHeight());
        }
        Bitmap target = rotateBitmap(bitmap, degrees, true);
        target = resizeCropBitmap(target, width, height, true);
        LogUtil.d(TAG, "getBitmapForWallPaper >>> ");
        return target;
    }

    /**
     * Cuts a region with the target aspect ratio from around the source's center, then stretches
     * that region to fill a bitmap of exactly width x height. The source is recycled when asked,
     * except when it already has the exact size and is returned as is.
     */
    public static Bitmap resizeCropBitmap(Bitmap source, int width, int height, boolean recycle) {
        if (source == null) {
            return null;
        }
        int w = source.getWidth();
        int h = source.getHeight();
        if (width == w && height == h) {
            return source;
        }
        int resizeWidth;
        int resizeHeight;

        // Largest centered source region with the target aspect ratio
        if (w * height > h * width) {
            // Example: 4000x3000 into 1080x1920 compares 7,680,000 with 3,240,000, so the source
            // is relatively wider. The region keeps all 3000 rows and 3000*1080/1920 = 1687
            // columns, giving the source rect (1156, 0, 2843, 3000).
            resizeWidth = h * width / height;
            resizeHeight = h;
        } else {
            resizeHeight = w * height / width;
            resizeWidth = w;
        }

        Bitmap target = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(target);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        Rect srcRect = new Rect((w - resizeWidth) / 2, (h - resizeHeight) / 2,
                (w + resizeWidth) / 2, (h + resizeHeight) / 2);
        Rect dstRect = new Rect(0, 0, width, height);
        canvas.drawBitmap(source, srcRect, dstRect, paint);

        if (recycle) {
            source.recycle();
        }
        return target;
    }

    /**
     * Decodes with fresh default options, so the image is read at full size with no subsampling.
     */
    public static Bitmap decode(byte[] in, int offset, int length) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        return BitmapFactory.decodeByteArray(in, offset, length, options);
    }

    /**
     * Defaults to JPEG, which has no alpha channel.
     */
    public static byte[] compressToBytes(Bitmap bitmap, int quality) {
        return compressToBytes(bitmap, Bitmap.CompressFormat.JPEG, quality);
    }

    /**
     * Starts the buffer at 64 KB so it does not have to grow early. Any exception, such as one
     * from a null bitmap, is logged and yields null instead of bytes.
     */
    public static byte[] compressToBytes(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream(64 * 1024);
            bitmap.compress(format, quality, baos);
            return baos.toByteArray();
        } catch (Exception e) {
            LogUtil.e(TAG, "compressToBytes: e= " + e);
        } finally {
            Utils.closeSilently(baos);
        }
        return null;
    }

    /**
     * Composites a bitmap that has transparency over white: the mutable copy is painted white and
     * the source is drawn on top, so transparent pixels become white and partly transparent ones
     * blend with it. The source is recycled in that branch, so callers must use only the returned
     * bitmap. Opaque or null input is returned as is.
     */
    public static Bitmap fillWhiteBG(Bitmap source) {
        Bitmap target = source;
        if (source != null && source.hasAlpha()) {
            target = source.copy(Bitmap.Config.ARGB_8888, true);
            target.setHasAlpha(false);
            Canvas canvas = new Canvas(target);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(source, 0, 0, null);
            // Detaches the canvas from the target once drawing is done.
            canvas.setBitmap(null);
            source.recycle();
        }
        return target;
    }

    /**
     * Decodes only a centered band, capped at 3:1, of an image wider or taller than 3:1, applying
     * the same options so subsampling still holds. Returns null for ordinary ratios, when no
     * decoder can be made, or on any exception; callers take null to mean they should decode the
     * full image.
     */
    private static Bitmap decodeLargerPic(FileDescriptor fd, int[] sizes, BitmapFactory.Options bitmapOptions) {
        if (!isLargerRate(sizes[0], sizes[1])) {
            LogUtil.e(TAG, "decodeLargerPic no isLargerRate");
            return null;
        }
        Bitmap bitmap = null;
        try {
            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(fd, false);
            if (decoder == null) {
                LogUtil.e(TAG, "decodeLargerPic decoder == null");
                return null;
            }

            int cx = sizes[0] / 2;
            int cy = sizes[1] / 2;
            int rectW;
            int rectH;
            // Example: a 4000x1000 image has center (2000, 500), so the band is 3000x1000 and the
            // rect is (500, 0, 3500, 1000). A 1000x4000 image gives a 1000x3000 band and the rect
            // (0, 500, 1000, 3500).
            if (sizes[0] > sizes[1]) {
                rectW = sizes[1] * 3;
                rectH = rectW / 3;
            } else {
                rectW = sizes[0];
                rectH = sizes[0] * 3;
            }
            int l = cx - rectW / 2;
            int t = cy - rectH / 2;
            int r = cx + rectW / 2;
            int b = cy + rectH / 2;
            Rect rect = new Rect(l, t, r, b);
            bitmap = decoder.decodeRegion(rect, bitmapOptions);
            // Frees the native decoder right after the single region is read.
            decoder.recycle();

            if (bitmap != null) {
                LogUtil.d(TAG, "decodeLargerPic bitmap:" + bitmap.getWidth() + "," +
                        bitmap.getHeight());
            }

        } catch (Exception e) {
            LogUtil.e(TAG, "decodeLargerPic exception:" + e);
        }
        return bitmap;
    }

    /**
     * Scales down by the larger ratio when both sides meet their limits, and keeps the scale at 1
     * if either side is already smaller. It then limits the aspect ratio to 3:1 by shortening the
     * longer side, judged on the unscaled sides. For 2000x600 with limits 400x400 the scale is
     * 0.667, giving 1333x400, and since 2000 > 1800 the width becomes 1200.
     */
    public static Bitmap resizeLargerScale(Bitmap source, int maxWidth, int maxHeight, boolean recycle) {
        if (source == null) {
            return null;
        }
        int width = source.getWidth();
        int height = source.getHeight();
        float scale = Math.max((float) maxWidth / width, (float) maxHeight / height);
        if (width < maxWidth || height < maxHeight) {
            scale = 1f;
        }
        int resizeWidth = Math.round(source.getWidth() * scale);
        int resizeHeight = Math.round(source.getHeight() * scale);

        if (width > height * 3) {
            resizeWidth = resizeHeight * 3;
        } else if (height > width * 3) {
            resizeHeight = resizeWidth * 3;
        }

        Bitmap target = Bitmap.createScaledBitmap(source, resizeWidth, resizeHeight, true);
        // The source is recycled only when a new bitmap was produced, since createScaledBitmap can
        // return the source itself.
        if (recycle && target != source) {
            source.recycle();
        }
        return target;
    }

    /**
     * True when width/height is above 3 or below the float nearest 1/3, so an exact 3:1 or 1:3
     * counts as ordinary. A zero side returns false before the division.
     */
    private static boolean isLargerRate(int width, int height) {
        if (height == 0 || width == 0) {
            return false;
        }
        float rate = width * 1.0f / height;
        if (rate > 3 || rate < 0.33333334f) {
            return true;
        }
        return false;
    }
}
