/*
 * Tests BitmapLoader's per-widget bitmap cache with its background work made synchronous: the
 * AsyncTask executor is replaced by a paused executor, and load() drains that executor and then
 * idles the main looper before returning. The callback decodes nothing. It creates a bitmap of the
 * requested size and records it under its file path, so tests can check cache identity and
 * recycling per path. setUp clears the loader's static state, which would otherwise leak between
 * tests.
 */
package com.vivo.widget.gallery.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BitmapLoaderTest {
    /**
     * Holds submitted tasks until runAll(), so each load finishes inside load() and not at some
     * later point.
     */
    private final PausedExecutorService mBackground = new PausedExecutorService();
    private final Map<String, Bitmap> mDecoded = new HashMap<>();
    private final BitmapLoader.OnViewRefreshCallback mView = new BitmapLoader.OnViewRefreshCallback() {
        @Override
        public void onViewRefresh() {
        }

        @Override
        public Bitmap getFileBitmap(Uri uri, String filePath, int width, int height, int rotation) {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            mDecoded.put(filePath, bitmap);
            return bitmap;
        }
    };

    @Before
    public void setUp() {
        // a new process: no bitmaps, no callbacks of an earlier test
        BitmapLoader.clear();
        ShadowPausedAsyncTask.overrideExecutor(mBackground);
    }

    private void load(int widgetId, String path) {
        // Background work runs first, then the main looper delivers whatever that work posted
        // back, so the cache is filled when load() returns.
        BitmapLoader.loadBitmap(widgetId, Uri.parse("content://x/" + path), path, 0, 10, 10, mView);
        mBackground.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void keepsTheThreeMostRecentBitmapsPerWidget() {
        for (String path : new String[]{"a", "b", "c", "d"}) {
            load(1, path);
        }
        assertNull(BitmapLoader.getLruCache(1, "a"));
        assertTrue(mDecoded.get("a").isRecycled());
        for (String path : new String[]{"b", "c", "d"}) {
            assertSame(mDecoded.get(path), BitmapLoader.getLruCache(1, path));
        }
        // Widget 2 gets its own decode of "a", which replaces mDecoded["a"], so the next
        // assertions concern the new, unrecycled bitmap.
        load(2, "a");
        assertSame(mDecoded.get("a"), BitmapLoader.getLruCache(2, "a"));
        assertFalse(mDecoded.get("a").isRecycled());
    }

    @Test
    public void delayedClearEmptiesAWidgetAfterThreeSecondsUnlessCancelled() {
        load(1, "a");
        load(2, "b");
        BitmapLoader.clearBitmapDelay(1);
        BitmapLoader.clearBitmapDelay(2);
        BitmapLoader.cancelClearBitmap(2);
        // At 2999 ms the delayed clear of widget 1 has not run; one more millisecond reaches 3000
        // ms. Widget 2's clear was cancelled, so "b" survives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999));
        assertFalse(mDecoded.get("a").isRecycled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertNull(BitmapLoader.getLruCache(1, "a"));
        assertTrue(mDecoded.get("a").isRecycled());
        assertSame(mDecoded.get("b"), BitmapLoader.getLruCache(2, "b"));
    }
}
