/*
 * Caches decoded bitmaps per widget id and keeps at most CACHE_COUNT recently requested file keys
 * for each widget. loadBitmap registers the widget's callback, moves the key to the front of the
 * recent list and, if there is no usable cached bitmap and no decode is running for that path,
 * starts a BitmapAsyncTask on the thread pool. The task decodes off the main thread, then on the
 * main thread clears the in-flight mark, stores the bitmap if its key is still recent, recycles
 * bitmaps that fell out of the list, and asks the callback to refresh. clearBitmapDelay schedules
 * a per-widget clear on the main looper, and cancelClearBitmap withdraws it.
 */
package com.vivo.widget.gallery.utils;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.ArrayMap;
import android.util.SparseArray;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public class BitmapLoader {
    private static final String TAG = "BitmapLoader";
    private static final int MSG_CLEAR_BITMAP_CACHE = 3;
    /**
     * Delay in milliseconds (3000) before a scheduled per-widget clear runs.
     */
    private static final int CLEAR_BITMAP_CACHE_TIME_OUT = 3 * 1000;
    /**
     * Length of each widget's recent-key list, and the initial capacity of each per-widget bitmap
     * map.
     */
    public static final int CACHE_COUNT = 3;
    public static final int HALF_CACHE = 2;

    /**
     * getBitmapCache never returns null, so the lookup always runs, and it creates an empty map
     * for an unseen widget. A missing or non-Bitmap entry yields null. A recycled bitmap can still
     * be returned, so loadBitmap checks isRecycled itself.
     */
    public static Bitmap getLruCache(int widget, String filepath){
        Bitmap bitmap = null;
        Map<String, Object> bitmapMap = getBitmapCache(widget);
        if (bitmapMap != null){
            Object object = bitmapMap.get(getUniqueKey(filepath));
            if (object instanceof Bitmap) {
                bitmap = (Bitmap) object;
            }
        }
        if (bitmap == null){
            LogUtil.e(TAG, "getLruCache bitmap is null. filePath:"  + filepath);
        }
        return bitmap;
    }

    /**
     * Creates the widget's map lazily so callers never see null. As a side effect this registers
     * the widget in sBitmapCacheMap until clear removes it.
     */
    public static Map<String, Object> getBitmapCache(int widgetId){
        Map<String, Object> map = sBitmapCacheMap.get(widgetId);
        if (map == null) {
            map = new ArrayMap<String, Object>(CACHE_COUNT);
            sBitmapCacheMap.put(widgetId, map);
        }
        return map;
    }

    // Keeps the most recently requested keys first, at most CACHE_COUNT per widget.
    private static void ensureCacheKeys(int widgetId, String filePath) {
        String uniqueKey = getUniqueKey(filePath);
        if (!sLastBitmapKeys.containsKey(widgetId)) {
            LinkedList<String> keys = new LinkedList<String>();
            sLastBitmapKeys.put(widgetId, keys);
        }

        LinkedList<String> keys = sLastBitmapKeys.get(widgetId);
        // Example with CACHE_COUNT 3: keys [b, a] and a request for a gives [a, b]. Then c gives
        // [c, a, b], and d drops the last key b to give [d, c, a].
        if (keys.contains(uniqueKey)) {
            keys.remove(uniqueKey);
            keys.add(0, uniqueKey);
        } else {
            if (keys.size() >= CACHE_COUNT) {
                keys.removeLast();
            }
            keys.add(0, uniqueKey);
        }
    }

    private static void putBitmap(int widgetId, String filePath, Bitmap bitmap) {
        Map<String, Object> bitmapMap = getBitmapCache(widgetId);
        LinkedList<String> keys = sLastBitmapKeys.get(widgetId);
        String uniqueKey = getUniqueKey(filePath);
        // A decode that finishes after newer requests have evicted its key is not stored.
        if (keys != null && keys.contains(uniqueKey)) {
            LogUtil.d(TAG, "putBitmap_uniqueKey:" + uniqueKey + ",widgetId:" + widgetId);
            bitmapMap.put(uniqueKey, bitmap);
        } else {
            LogUtil.e(TAG, "putBitmap_uniqueKey else:" + uniqueKey + ",widgetId:" + widgetId);
        }

        // Runs after every put, so the map shrinks back to the keys still in the recent list.
        recycleNoUseBitmap(widgetId);
    }

    // Recycles and drops cached bitmaps whose keys are no longer among the recent keys.
    private static void recycleNoUseBitmap(int widgetId) {
        Map<String, Object> bitmapMap = getBitmapCache(widgetId);
        LinkedList<String> keys = sLastBitmapKeys.get(widgetId);
        // If the widget has no recent keys yet, nothing is removed.
        if (bitmapMap != null && bitmapMap.size() > 0 && keys != null && keys.size() > 0) {
            Iterator<Map.Entry<String, Object>> iterator = bitmapMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Object> entry = iterator.next();
                String key = entry.getKey();
                if (!keys.contains(key)) {
                    Object object = entry.getValue();
                    if (object instanceof Bitmap) {
                        Bitmap bitmap = (Bitmap) object;
                        if (!bitmap.isRecycled()) {
                            LogUtil.d(TAG, "recycleNoUseBitmap filePath:"  + key);
                            bitmap.recycle();
                        }
                    }
                    // Removing through the iterator avoids modifying the map while iterating it.
                    // Non-Bitmap values under stale keys are dropped as well.
                    iterator.remove();
                }
            }
        }
    }

    /**
     * The first callback registered for a widget is kept until it is garbage collected or clear
     * removes it. While it is alive, callbacks passed in later calls are ignored.
     */
    public static void loadBitmap(int widgetId, Uri uri, String filePath, int rotation, int width, int height,
                                  OnViewRefreshCallback callback) {
        synchronized (BitmapLoader.class) {
            WeakReference<OnViewRefreshCallback> weakCallBack = sCallBackMap.get(widgetId);
            if (weakCallBack == null || weakCallBack.get() == null) {
                sCallBackMap.put(widgetId, new WeakReference<OnViewRefreshCallback>(callback));
            }
        }
        // Marks the key recent before the lookup, so putBitmap accepts the result of the decode
        // started below.
        ensureCacheKeys(widgetId, filePath);
        Bitmap bitmap = getLruCache(widgetId, filePath);
        LogUtil.d(TAG, "loadBitmap bitmap:" + bitmap + ",filepath:" + filePath
                + ",widgetId:" + widgetId);
        // A cached bitmap smaller than requested forces a new decode. For example, a cached
        // 200x200 bitmap with a 300x300 request decodes again.
        if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() < width
                || bitmap.getHeight() < height) {
            Map<String, String> decodingMap = sDecodingMap.get(widgetId);
            if (decodingMap == null){
                decodingMap = new ArrayMap<String, String>();
                sDecodingMap.put(widgetId, decodingMap);
            }
            // The in-flight map is keyed by file path and stops duplicate tasks for the same
            // widget and path. onPostExecute clears the entry.
            if (decodingMap.get(filePath) == null) {
                LogUtil.d(TAG, "loadBitmap asyncTask");
                decodingMap.put(filePath, filePath);
                new BitmapAsyncTask(widgetId, filePath, width, height, rotation, uri)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                LogUtil.d(TAG, "loadBitmap is decoding");
            }
        } else {
            LogUtil.e(TAG, "loadBitmap has bitmap");
        }
    }

    /**
     * Captures all request parameters at construction, so the result does not depend on later
     * loadBitmap calls.
     */
    public static class BitmapAsyncTask extends AsyncTask<Void, Void, Bitmap> {
        private int mWidgetId;
        private String mFilePath;
        private int mWidth;
        private int mHeight;
        private int mRotation;
        private Uri mUri;

        public BitmapAsyncTask(int widgetId, String filePath, int width, int height,
                               int rotation, Uri uri) {
            mWidgetId = widgetId;
            mFilePath = filePath;
            mWidth = width;
            mHeight = height;
            mRotation = rotation;
            mUri = uri;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            LogUtil.d(TAG, "doInBackground bitmap_filePath:" + mFilePath);
            Bitmap bitmap = getFileBitmap(mWidgetId, mFilePath, mUri, mWidth, mHeight, mRotation);
            if (bitmap == null) {
                LogUtil.e(TAG, "doInBackground bitmap is null");
            }
            return bitmap;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            LogUtil.d(TAG, "onPostExecute mFilePath:" + mFilePath);
            Map<String, String> decodingMap = sDecodingMap.get(mWidgetId);
            if (decodingMap != null){
                decodingMap.remove(mFilePath);
            }
            if (bitmap != null && !bitmap.isRecycled()) {
                putBitmap(mWidgetId, mFilePath, bitmap);
            }

            synchronized (BitmapLoader.class) {
                WeakReference<OnViewRefreshCallback> weakCallBack = sCallBackMap.get(mWidgetId);
                if(weakCallBack != null){
                    OnViewRefreshCallback callBack = weakCallBack.get();
                    if (callBack != null) {
                        callBack.onViewRefresh();
                    }
                }
            }
        }

        // Asks the callback first, then falls back to decoding the file directly.
        private Bitmap getFileBitmap(int widgetId, String filePath, Uri uri, int width, int height,
                                     int rotation) {
            Bitmap outBMP = null;
            OnViewRefreshCallback callBack = null;
            // Reads the callback under the class lock but calls it outside the lock, so a slow
            // decode does not block loadBitmap or the clear methods.
            synchronized (BitmapLoader.class) {
                WeakReference<OnViewRefreshCallback> weakCallBack = sCallBackMap.get(mWidgetId);
                if (weakCallBack != null) {
                    callBack = weakCallBack.get();
                }
            }
            try {
                if(callBack != null){
                    outBMP = callBack.getFileBitmap(uri, filePath, width, height, rotation);
                }
                LogUtil.d(TAG, "getFileBitmap thumbnailBitmap:" + outBMP);
                // The fallback runs when there is no live callback or it returned null. Only this
                // path gets a white background from fillWhiteBG.
                if (outBMP == null) {
                    outBMP = BitmapUtils.getBitmapFromFilePath(mFilePath, mWidth, mHeight, mRotation);
                    outBMP = BitmapUtils.fillWhiteBG(outBMP);
                }
            } catch (Exception e) {
                LogUtil.e(TAG, "getFileBitmap exception:" + e);
            }
            return outBMP;
        }
    }

    /**
     * onViewRefresh is called on the main thread after each task. getFileBitmap is called on a
     * background executor thread.
     */
    public interface OnViewRefreshCallback {
        void onViewRefresh();

        Bitmap getFileBitmap(Uri uri, String filePath, int width, int height, int rotation);
    }

    /**
     * Widget id to a map from unique key to cached bitmap.
     */
    private static ArrayMap<Integer, Map<String, Object>> sBitmapCacheMap = new ArrayMap<Integer, Map<String, Object>>();
    /**
     * Widget id to the file paths whose decode is in flight.
     */
    private static ArrayMap<Integer, Map<String, String>> sDecodingMap = new ArrayMap<Integer, Map<String, String>>();
    /**
     * Callbacks are held weakly, so the loader does not keep a widget's view alive.
     */
    private static SparseArray<WeakReference<OnViewRefreshCallback>> sCallBackMap = new SparseArray<WeakReference<OnViewRefreshCallback>>();
    /**
     * Widget id to its recent keys, most recent first.
     */
    private static ArrayMap<Integer, LinkedList<String>> sLastBitmapKeys = new ArrayMap<Integer, LinkedList<String>>();

    /**
     * Recycles every cached bitmap and then empties all four maps, holding the class lock
     * throughout.
     */
    public static synchronized void clear() {
        Collection<Map<String,Object>> collection = sBitmapCacheMap.values();
        Iterator<Map<String,Object>> it = collection.iterator();
        while (it.hasNext()) {
            Map<String,Object> map = it.next();
            if (map == null){
                continue;
            }
            for (Object object : map.values()) {
                if (object instanceof Bitmap) {
                    Bitmap bitmap = (Bitmap) object;
                    if (!bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
            }
        }
        sLastBitmapKeys.clear();
        sBitmapCacheMap.clear();
        sDecodingMap.clear();
        sCallBackMap.clear();
    }

    /**
     * Removes only the widget's bitmaps and callback, leaving its recent keys and in-flight paths
     * in place. A task still running for this widget recreates the map through getBitmapCache and
     * can store its result, but finds no callback to refresh.
     */
    public static synchronized void clear(int widgetId) {
        LogUtil.i(TAG, "widget:" + widgetId + " before clear:" + sBitmapCacheMap);
        Map<String, Object> map = sBitmapCacheMap.remove(widgetId);
        if (map != null) {
            for (Object obj: map.values()) {
                if (obj instanceof Bitmap){
                    Bitmap bitmap = (Bitmap)obj;
                    if (!bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
            }
        }
        sCallBackMap.remove(widgetId);
        LogUtil.i(TAG, "widget:" + widgetId + " after clear:" + sBitmapCacheMap);
    }

    /**
     * Drops a pending delayed clear, if any, for this widget.
     */
    public static synchronized void cancelClearBitmap(int widgetId) {
        if (mClearCacheHandler.hasMessages(widgetId)) {
            LogUtil.i(TAG, "[cancelClearBitmap] has Messages,widget=" + widgetId);
            mClearCacheHandler.removeMessages(widgetId);
        } else {
            LogUtil.i(TAG, "[cancelClearBitmap] has not Messages,widget="  + widgetId);
        }
    }

    // The widget id is used as the message "what", so each widget has its own pending clear.
    public static synchronized void clearBitmapDelay(int widgetId) {
        // A widget id of -1 is rejected. If a clear is already pending, no second one is queued,
        // so repeated calls do not push back the first timer.
        if (!mClearCacheHandler.hasMessages(widgetId) && widgetId != -1) {
            Message msg = Message.obtain();
            msg.what = widgetId;
            mClearCacheHandler.sendMessageDelayed(msg, CLEAR_BITMAP_CACHE_TIME_OUT);
        } else {
            LogUtil.i(TAG, "[clearBitmapDelay] hasMessages or invalid widget,widget=" + widgetId);
        }
    }

    private static class ClearWidgetBitmapCacheHandler extends Handler {
        ClearWidgetBitmapCacheHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            // Uses the message "what" as the widget id. clear(int) takes the class lock.
            clear(msg.what);
        }
    }

    /**
     * Bound to the main looper, so scheduled clears run on the same thread as onPostExecute.
     */
    private static Handler mClearCacheHandler = new ClearWidgetBitmapCacheHandler(Looper.getMainLooper());

    /**
     * Returns the path unchanged, so cache keys and in-flight keys refer to the same strings.
     */
    public static String getUniqueKey(String filepath){
        return filepath;
    }
}
