/*
 * Sets an image file as the home-screen wallpaper when started with a JSON "value" extra, then
 * closes. onCreate screens the caller's referrer, and initData parses the extra through
 * setWallPaper. setWallPaper measures the full display and starts DecodeAsyncTask on the thread
 * pool. The task decodes the file, re-encodes it and calls setPaper. Failures before the task
 * starts finish the activity at once; otherwise onPostExecute finishes it.
 */
package com.vivo.widget.gallery;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.vivo.widget.gallery.desktop.WidgetConstant;
import com.vivo.widget.gallery.utils.BitmapUtils;
import com.vivo.widget.gallery.utils.LogUtil;
import com.vivo.widget.gallery.utils.VersionUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class GalleryWidgetSetWallPaperActivity extends Activity {

    private static String TAG = "GalleryWidgetSetWallPaperActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String referrer = reflectGetReferrer();
        // When VersionUtils.from30() is true, only a referrer listed in
        // WidgetConstant.DB_SAFE_PACKAGES proceeds, and any other closes the activity before a
        // layout is set; when it is false, no check is made.
        if (VersionUtils.from30() && !Arrays.asList(WidgetConstant.DB_SAFE_PACKAGES).contains(referrer)) {
            LogUtil.e(TAG, "unsafe package:" + referrer);
            finish();
        } else {
            setContentView(R.layout.gallery_widget_setwallpaper_activity);
            initData();
        }
    }

    private void initData() {
        boolean result = false;
        try {
            Intent intent = getIntent();
            if (intent != null) {
                String value = intent.getStringExtra("value");
                if (!TextUtils.isEmpty(value)) {
                    result = setWallPaper(value);
                    if (result) {
                        // Success leaves the activity open for DecodeAsyncTask to finish; a
                        // missing intent, an empty extra, a false result or any exception falls
                        // through to finish() below.
                        return;
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.d(TAG, "initData exception:" + e.getMessage());
        }
        LogUtil.e(TAG, "initData result " + result);
        finish();
    }

    private boolean setWallPaper(String value) {
        try {
            // The JSON needs a string "filepath" and an integer "rotation": a missing key makes
            // get throw JSONException, which returns false, and a value of another type fails its
            // cast with ClassCastException, which initData catches.
            JSONObject object = new JSONObject(value);
            String filePath = (String) object.get("filepath");
            Integer rotation = (Integer) object.get("rotation");
            int realRotation = rotation == null ? 0 : rotation.intValue();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            // getRealMetrics reports the whole physical display, system bars included. The true
            // returned below only means the decode task was queued, not that the wallpaper was
            // set.
            getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
            int screenWidth = displayMetrics.widthPixels;
            int screenHeight = displayMetrics.heightPixels;
            LogUtil.d(TAG, "screenWidth = " + screenWidth + " screenHeight = " + screenHeight);
            DecodeAsyncTask task = new DecodeAsyncTask(this, screenWidth, screenHeight, realRotation, filePath);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return true;
        } catch (JSONException e) {
            LogUtil.e(TAG, "setWallPaper e = " + e);
            return false;
        }
    }

    public static void setPaper(Context context, InputStream is, String filePath) {
        WallpaperManager wm = WallpaperManager.getInstance(context);
        try {
            // Replaces only the system (home) wallpaper, using the whole image with backup
            // allowed. The "desktop_wallpaper" setting is written only after setStream succeeds,
            // since an IOException skips it. When called from DecodeAsyncTask this runs on a pool
            // thread.
            wm.setStream(is, null, true, WallpaperManager.FLAG_SYSTEM);
            Settings.System.putString(context.getContentResolver(), "desktop_wallpaper", filePath);
        } catch (IOException e) {
            LogUtil.e(TAG, "setPaper e = " + e);
        }
    }

    private String reflectGetReferrer() {
        String result = "No referrer";
        try {
            Class superClass = Activity.class;
            // Reads Activity's private mReferrer by reflection; if that fails, the error is logged
            // and "No referrer" is returned.
            Field field = superClass.getDeclaredField("mReferrer");
            field.setAccessible(true);
            result = (String) field.get(this);
        } catch (Exception e) {
            LogUtil.e(TAG, "error: " + e);
        }
        LogUtil.d(TAG, "reflectGetReferrer result: " + result);
        return result;
    }

    public static class DecodeAsyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Soft reference to the activity; both task steps skip their context work once it has been
         * cleared.
         */
        private SoftReference<Context> mContextRef;
        private int mHeight;
        private int mWidth;
        private int mRotation;
        private String mFilePath;

        public DecodeAsyncTask(Context context, int width, int height, int rotation, String filePath) {
            mContextRef = new SoftReference<>(context);
            mWidth = width;
            mHeight = height;
            mRotation = rotation;
            mFilePath = filePath;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;
            Bitmap bitmap = BitmapUtils.getBitmapForWallPaper(mFilePath, mWidth, mHeight, mRotation);
            if (bitmap != null) {
                LogUtil.d(TAG, "bitmap width = " + bitmap.getWidth() + " height = " + bitmap.getHeight());
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // Re-encodes at JPEG quality 100 in memory, so setStream receives the bitmap
                // already sized and rotated for the screen.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                byte[] bitmapData = bos.toByteArray();
                InputStream is = new ByteArrayInputStream(bitmapData);
                Context context = mContextRef.get();
                if (context != null) {
                    result = true;
                    setPaper(context, is, mFilePath);
                } else {
                    LogUtil.e(TAG, "context is null");
                }
            } else {
                LogUtil.e(TAG, "bitmap is null");
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            Context context = mContextRef.get();
            // Finishes whether or not the wallpaper was set; the cast requires the context given
            // to the constructor to be an Activity.
            if (context != null) {
                ((Activity) context).finish();
                LogUtil.d(TAG, "DecodeAsyncTask finish");
            }
        }
    }
}
