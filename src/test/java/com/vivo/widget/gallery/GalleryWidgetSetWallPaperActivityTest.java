/*
 * Starts GalleryWidgetSetWallPaperActivity as a launcher shortcut would, with a JSON value naming
 * a picture file and rotation, and checks what reaches the home wallpaper. A 400 by 200 picture,
 * red on the left half and blue on the right, is saved before each test. A 90 degree rotation
 * should set it red on top and blue below, scaled to the full screen, and record its path in
 * system settings. Unlisted referrers and empty or broken values finish without either effect.
 */
package com.vivo.widget.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.provider.Settings;
import android.util.DisplayMetrics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = GalleryWidgetSetWallPaperActivityTest.HomeWallpaper.class)
public class GalleryWidgetSetWallPaperActivityTest {
    private File mPicture;

    /**
     * Robolectric's own WallpaperManager shadow needs an SDK 36 class, so this one keeps the home
     * wallpaper that setStream is given.
     */
    @Implements(WallpaperManager.class)
    public static class HomeWallpaper {
        /**
         * Static so the assertions can read it; only a call for the home wallpaper sets it, so
         * calls for other targets leave it as it was.
         */
        static Bitmap sBitmap;

        @Implementation
        protected int setStream(InputStream data, Rect visibleCropHint, boolean allowBackup, int which) {
            if (which == WallpaperManager.FLAG_SYSTEM) {
                sBitmap = BitmapFactory.decodeStream(data);
            }
            return 1;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Reset before each test, since the static field outlives the test instance.
        HomeWallpaper.sBitmap = null;
        Hosts.startSystem();
        mPicture = Hosts.save(Hosts.split(400, 200, 200, Color.RED, Color.BLUE), "halves");
    }

    /** The launcher's shortcut: starts the activity with its package as the referrer. */
    private static GalleryWidgetSetWallPaperActivity start(String referrer, String value) {
        ActivityController<GalleryWidgetSetWallPaperActivity> controller = Robolectric.buildActivity(
                GalleryWidgetSetWallPaperActivity.class, new Intent().putExtra("value", value));
        // The referrer goes in before create, so it is in place when the activity starts.
        ReflectionHelpers.setField(controller.get(), "mReferrer", referrer);
        controller.create();
        // Runs the background work the activity started, so the wallpaper is set before the
        // assertions.
        Hosts.settle();
        return controller.get();
    }

    @Test
    public void shortcutSetsTheRotatedPictureAtScreenSizeAsHomeWallpaper() {
        GalleryWidgetSetWallPaperActivity activity = start("com.android.launcher3",
                "{\"filepath\":\"" + mPicture.getPath() + "\",\"rotation\":90}");
        assertTrue(activity.isFinishing());
        Bitmap wallpaper = HomeWallpaper.sBitmap;
        DisplayMetrics screen = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(screen);
        assertEquals(screen.widthPixels, wallpaper.getWidth());
        assertEquals(screen.heightPixels, wallpaper.getHeight());
        // Samples the middle column 10 pixels in from the top and bottom edges; the quarter turn
        // is expected to put the red left half on top.
        int top = wallpaper.getPixel(wallpaper.getWidth() / 2, 10);
        int bottom = wallpaper.getPixel(wallpaper.getWidth() / 2, wallpaper.getHeight() - 10);
        assertTrue(Color.red(top) > 200 && Color.blue(top) < 50);
        assertTrue(Color.blue(bottom) > 200 && Color.red(bottom) < 50);
        assertEquals(mPicture.getPath(), Settings.System.getString(Hosts.app().getContentResolver(), "desktop_wallpaper"));
    }

    @Test
    public void unknownReferrerEmptyValueOrBadJsonFinishWithoutSetting() {
        String value = "{\"filepath\":\"" + mPicture.getPath() + "\",\"rotation\":0}";
        // Each start must finish; the first is turned away by its referrer even with a good value,
        // the other two by their value from an accepted referrer.
        assertTrue(start("com.example.other", value).isFinishing());
        assertTrue(start("com.vivo.hiboard", "").isFinishing());
        assertTrue(start("com.vivo.hiboard", "{\"filepath\":").isFinishing());
        assertNull(HomeWallpaper.sBitmap);
        assertNull(Settings.System.getString(Hosts.app().getContentResolver(), "desktop_wallpaper"));
    }
}
