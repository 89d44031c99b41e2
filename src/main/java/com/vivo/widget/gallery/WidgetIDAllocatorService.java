/*
 * Exposes a bound IPC interface through which clients read and write widget parameters via
 * DataManager, trigger widget remote-view refreshes and request image thumbnails. Thumbnail
 * requests first look in ImageCacheService under a key built from the URI, target size and
 * rotation. On a miss they decode the image with BitmapUtils, fill a white background and store a
 * compressed copy for later calls. Every bind returns the same stub instance.
 */
package com.vivo.widget.gallery;

import aidl.IWidgetIDAllocator;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;

import com.vivo.widget.gallery.cache.ImageCacheService;
import com.vivo.widget.gallery.utils.BitmapUtils;
import com.vivo.widget.gallery.utils.LogUtil;

public class WidgetIDAllocatorService extends Service {
    private static final String TAG = "WidgetIDAllocatorService";

    private IWidgetIDAllocator.Stub mWidgetIDAllocator =
            new IWidgetIDAllocator.Stub() {

        @Override
        public void setWidgetParam(String key, String value) {
            DataManager.setWidgetParam(WidgetIDAllocatorService.this, key, value);
        }

        @Override
        public String getWidgetParam(final String key) {
            return DataManager.getWidgetParam(WidgetIDAllocatorService.this, key);
        }

        @Override
        public void notifyCoverChange(int widgetId, int widgetType, String what, String param) {
            DataManager.setWidgetParam(WidgetIDAllocatorService.this, what, param);
            GalleryWidgetUtils.updateRemoteView(WidgetIDAllocatorService.this, widgetId,
                widgetType, param);
        }

        @Override
        public Bitmap getFileThumbnail(Uri fileUri, String filePath, int targetWidth,
            int targetHeight, int rotation) {
            Bitmap bitmap = null;
            try {
                long startTime = System.currentTimeMillis();
                StringBuilder sb = new StringBuilder();
                // Example key: a URI with target 200x300 and rotation 90 gives the URI string
                // followed by _200x300_90, so each size and rotation is cached separately; a null
                // fileUri throws here and the call returns null.
                sb.append(fileUri.toString()).append("_").append(targetWidth).append("x").
                    append(targetHeight).append("_").append(rotation);
                String key = sb.toString();
                bitmap = ImageCacheService.getInstance(WidgetIDAllocatorService.this)
                    .getImageBmp(key);
                // On a miss the caller gets the decoded bitmap with its white fill, while the
                // cache receives a quality-95 compressed copy; nothing is cached when the filled
                // bitmap is null.
                if (bitmap == null) {
                    bitmap = BitmapUtils.getBitmapFromUri(WidgetIDAllocatorService.this, fileUri,
                        targetWidth, targetHeight, rotation);
                    bitmap = BitmapUtils.fillWhiteBG(bitmap);
                    if (bitmap != null) {
                        LogUtil.d(TAG, "putImageData bitmap w=" + bitmap.getWidth() + ",height=" +
                            bitmap.getHeight() + ",filePath:" + filePath);
                        // store the compressed bitmap in the cache
                        final byte[] bitmapData = BitmapUtils.compressToBytes(bitmap, 95);
                        ImageCacheService.getInstance(
                            WidgetIDAllocatorService.this).putImageData(bitmapData, key);
                    }
                }
                LogUtil.d(TAG, "getFileThumbnail >> bitmap = " + bitmap + ",cost time:" +
                    (System.currentTimeMillis() - startTime) + ",filePath:" + filePath);
            } catch (Exception e) {
                LogUtil.d(TAG, "getFileThumbnail e = " + e);
            }
            return bitmap;
        }

        @Override
        public void updateRemoteView() throws RemoteException {
            GalleryWidgetUtils.updateRemoteView(WidgetIDAllocatorService.this);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.d(TAG, "onCreate");
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.d(TAG, "onBind");
        return mWidgetIDAllocator;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Not recreated after being killed; clients reach the interface by binding, not through
        // start requests.
        return START_NOT_STICKY;
    }
}
