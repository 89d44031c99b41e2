package com.vivo.widget.gallery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.vivo.widget.gallery.cache.CacheManager;
import com.vivo.widget.gallery.cache.ImageCacheService;
import com.vivo.widget.gallery.desktop.WidgetImageView;
import com.vivo.widget.gallery.desktop.WidgetViewManager;
import com.vivo.widget.gallery.provider.RecommendProvider;
import com.vivo.widget.gallery.utils.BitmapLoader;

import mediastore.MediaStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Does the Android system's and the launcher's part for the example and the tests: serves
 * MediaStore, tells RecommendProvider its caller, serves the real service's binder to bindService,
 * and places widgets on a screen.
 */
public final class Hosts {
    public static final int CELL = 150;
    private static final PausedExecutorService BACKGROUND = new PausedExecutorService();

    private Hosts() {}

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The system's part. Returns the service that bindService connects to. */
    public static WidgetIDAllocatorService startSystem() {
        // On a device the public folders lie in the external storage directory; Robolectric keeps
        // them apart. The app keeps the samples' folder of its first start for the whole process.
        File pictures = new File(BuildInPicturesTask.getBuildInFileDir(app())).getParentFile();
        ShadowEnvironment.setExternalStorageDirectory(pictures.getParentFile().toPath());
        // A new process starts with no cached bitmaps and opens its image cache anew.
        BitmapLoader.clear();
        ReflectionHelpers.setStaticField(ImageCacheService.class, "instance", null);
        ReflectionHelpers.<Map<?, ?>>getStaticField(CacheManager.class, "sCacheMap").clear();
        // Background tasks run when settle() lets them.
        ShadowPausedAsyncTask.overrideExecutor(BACKGROUND);
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        ContentProviderClient client = app().getContentResolver().acquireContentProviderClient(RecommendProvider.AUTHORITY);
        RecommendProvider recommend = (RecommendProvider) client.getLocalContentProvider();
        client.close();
        shadowOf(recommend).setCallingPackage(app().getPackageName());
        Intent intent = new Intent(app(), WidgetIDAllocatorService.class);
        WidgetIDAllocatorService service = Robolectric.buildService(WidgetIDAllocatorService.class, intent).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), WidgetIDAllocatorService.class), service.onBind(intent));
        settle();
        return service;
    }

    /** The launcher's part: places a widget and shows it on a screen at its cell size. */
    public static int place(Class<? extends AppWidgetProvider> provider, int layoutId, int cellsWide, int cellsHigh) {
        int id = launcher().createWidget(provider, layoutId);
        show(id, cellsWide, cellsHigh);
        return id;
    }

    /** The launcher's part: builds the widget's view anew, as after a restart, and shows it. */
    public static void rebuild(int widgetId, int cellsWide, int cellsHigh) {
        View old = view(widgetId);
        ((ViewGroup) old.getParent()).removeView(old);
        launcher().reconstructWidgetViewAsIfPhoneWasRotated(widgetId);
        show(widgetId, cellsWide, cellsHigh);
    }

    private static void show(int widgetId, int cellsWide, int cellsHigh) {
        Activity screen = Robolectric.setupActivity(Activity.class);
        FrameLayout root = new FrameLayout(screen);
        screen.setContentView(root);
        root.addView(view(widgetId), new FrameLayout.LayoutParams(cellsWide * CELL, cellsHigh * CELL));
        settle();
    }

    public static ShadowAppWidgetManager launcher() {
        return shadowOf(AppWidgetManager.getInstance(app()));
    }

    public static View view(int widgetId) {
        return launcher().getViewFor(widgetId);
    }

    public static WidgetImageView image(int widgetId) {
        return view(widgetId).findViewById(R.id.widget_view);
    }

    /** A bitmap of one colour up to leftWidth and another beyond. */
    public static Bitmap split(int width, int height, int leftWidth, int left, int right) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(right);
        Paint paint = new Paint();
        paint.setColor(left);
        new Canvas(bitmap).drawRect(0, 0, leftWidth, height, paint);
        return bitmap;
    }

    /** The bitmap as a PNG file, as a camera would leave a photo. */
    public static File save(Bitmap bitmap, String name) throws IOException {
        File file = new File(app().getFilesDir(), name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** A photo file of one colour. */
    public static File photo(String name, int width, int height, int color) throws IOException {
        return save(split(width, height, 0, color, color), name);
    }

    /** A finger on the view: down, one move by dx over the given time, up. */
    public static void drag(View view, float dx, long millis) throws InterruptedException {
        long down = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + millis, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + millis + 10, MotionEvent.ACTION_UP, x + dx, y, 0));
        display(view, 700);
    }

    /**
     * The screen's part: draws the view once a frame for the given time. The widget animates by
     * the wall clock, so each frame waits for it too.
     */
    public static Bitmap display(View view, int millis) throws InterruptedException {
        Bitmap screen = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        for (int time = 0; time < millis; time += 16) {
            Thread.sleep(16);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            settle();
            view.draw(new Canvas(screen));
        }
        return screen;
    }

    public static void tap(View view) throws InterruptedException {
        drag(view, 0, 10);
    }

    public static void broadcast(Intent intent) {
        app().sendBroadcast(intent);
        settle();
    }

    /** The gallery app's part: a MediaStore row for the photo file. */
    public static long addPhoto(File file, int orientation, long dateTaken) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (FileInputStream in = new FileInputStream(file)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("orientation", orientation);
        values.put("datetaken", dateTaken);
        values.put("date_modified", file.lastModified() / 1000);
        values.put("width", bounds.outWidth);
        values.put("height", bounds.outHeight);
        Uri row = app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return Long.parseLong(row.getLastPathSegment());
    }

    /** The gallery app's part: a RecommendProvider row; type 10000 is a photo picked for that widget. */
    public static void addRow(long imageId, int type, int widgetId, String aiRegion) {
        ContentValues values = new ContentValues();
        values.put("image_id", imageId);
        values.put("type", type);
        values.put("widget_id", widgetId);
        values.put("ai_region", aiRegion);
        app().getContentResolver().insert(WidgetViewManager.CONTENT_URI, values);
    }

    /** Waits for the sample copy that the app's start left on the serial background executor. */
    public static void awaitStart() throws InterruptedException {
        CountDownLatch copied = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(copied::countDown);
        if (!copied.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("the start's sample copy did not finish");
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the background tasks and the main looper's due tasks until all is quiet. */
    public static void settle() {
        boolean busy = true;
        while (busy) {
            busy = BACKGROUND.runAll() > 0;
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                busy = true;
            }
        }
    }
}
