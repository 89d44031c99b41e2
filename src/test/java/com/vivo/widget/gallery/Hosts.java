package com.vivo.widget.gallery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.FrameLayout;

import com.vivo.widget.gallery.desktop.WidgetViewManager;
import com.vivo.widget.gallery.provider.RecommendProvider;

import mediastore.MediaStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Does the Android system's and the launcher's part for the example and the tests: serves
 * MediaStore, tells RecommendProvider its caller, serves the real service's binder to bindService,
 * and places widgets on a screen.
 */
public final class Hosts {
    public static final int CELL = 150;

    private Hosts() {}

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The system's part. Returns the service that bindService connects to. */
    public static WidgetIDAllocatorService startSystem() {
        // On a device the public folders lie in the external storage directory; Robolectric keeps
        // them apart.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory("").toPath());
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        RecommendProvider recommend = (RecommendProvider) app().getContentResolver()
                .acquireContentProviderClient(RecommendProvider.AUTHORITY).getLocalContentProvider();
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
        ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(app()));
        int id = launcher.createWidget(provider, layoutId);
        Activity screen = Robolectric.setupActivity(Activity.class);
        FrameLayout root = new FrameLayout(screen);
        screen.setContentView(root);
        root.addView(launcher.getViewFor(id), new FrameLayout.LayoutParams(cellsWide * CELL, cellsHigh * CELL));
        settle();
        return id;
    }

    public static View view(int widgetId) {
        return shadowOf(AppWidgetManager.getInstance(app())).getViewFor(widgetId);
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

    /** Runs the main looper's due tasks and waits for the background tasks, until all is quiet. */
    public static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 100; i++) {
            while (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) {
                Thread.yield();
            }
            if (shadowOf(Looper.getMainLooper()).isIdle() && pool.getActiveCount() == 0) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
