/*
 * Checks BitmapUtils against images from Hosts.split, red on the left and blue on the right of a
 * given column, under Robolectric's native graphics mode so that pixels are really drawn. Each
 * test asserts the output size, which colour lands on each side of the scaled boundary, whether
 * the source was recycled, and when the input object is returned unchanged.
 */
package com.vivo.widget.gallery.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.vivo.widget.gallery.Hosts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapUtilsTest {

    /** Red up to redWidth, blue beyond. */
    private static Bitmap split(int width, int height, int redWidth) {
        return Hosts.split(width, height, redWidth, Color.RED, Color.BLUE);
    }

    private static void assertSize(int width, int height, Bitmap bitmap) {
        // Comparing one "WxH" string shows both sides in the failure message.
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    @Test
    public void downScaleCoversTheBoxOnlyWhenBothSidesExceedIt() {
        // 400x300 into a 100x100 box is scaled by the shorter side: 300 to 100 is a factor of 1/3,
        // and 400/3 = 133.3 gives 133, so the box is covered.
        Bitmap source = split(400, 300, 0);
        Bitmap scaled = BitmapUtils.resizeDownScale(source, 100, 100, true);
        assertSize(133, 100, scaled);
        assertTrue(source.isRecycled());
        Bitmap narrow = split(400, 300, 0);
        // The height 300 is below the box's 500, so not both sides exceed it and the same object
        // is returned.
        assertSame(narrow, BitmapUtils.resizeDownScale(narrow, 100, 500, true));
    }

    @Test
    public void cropsKeepTheCentre() {
        // 200x100 with the boundary at 100 scales to 100x50, and the centre 50 columns are 25..75,
        // so the boundary at 50 falls at column 25: 20 is red, 30 is blue.
        Bitmap square = BitmapUtils.resizeAndCropCenter(split(200, 100, 100), 50, false);
        assertSize(50, 50, square);
        assertEquals(Color.RED, square.getPixel(20, 25));
        assertEquals(Color.BLUE, square.getPixel(30, 25));
        Bitmap same = split(50, 50, 0);
        assertSame(same, BitmapUtils.resizeAndCropCenter(same, 50, true));

        // 400x200 with the boundary at 150 scales by 0.5 to 200x100 and is cropped to columns
        // 50..150, so the boundary at 75 falls at 25: 10 is red, 40 is blue.
        Bitmap screen = BitmapUtils.resizeCropBitmap(split(400, 200, 150), 100, 100, true);
        assertSize(100, 100, screen);
        assertEquals(Color.RED, screen.getPixel(10, 50));
        assertEquals(Color.BLUE, screen.getPixel(40, 50));
    }

    @Test
    public void stripsBeyondThreeToOneAreScaledAndCutToThreeToOne() throws Exception {
        // 2000x600 (3.33:1) ends as 1500x500, height 500 with the width cut to three times that;
        // 300x50 (6:1) is not enlarged and is cut to 150x50.
        assertSize(1500, 500, BitmapUtils.resizeLargerScale(split(2000, 600, 0), 500, 500, true));
        assertSize(150, 50, BitmapUtils.resizeLargerScale(split(300, 50, 0), 500, 500, true));

        File file = Hosts.save(split(800, 200, 150), "strip");
        assertArrayEquals(new int[]{800, 200}, BitmapUtils.getBitmapSizeByFilePath(file.getPath()));
        // A path with no file is expected to give {0, 0} rather than throw.
        assertArrayEquals(new int[]{0, 0}, BitmapUtils.getBitmapSizeByFilePath(file.getPath() + ".missing"));
        Bitmap centre = BitmapUtils.getBitmapFromFilePath(file.getPath(), 400, 400, 0);
        // The 800x200 strip keeps its 200 height and is cut to 600 wide around the centre, columns
        // 100..700, so the boundary at 150 falls at 50: 10 is red, 100 is blue.
        assertSize(600, 200, centre);
        assertEquals(Color.RED, centre.getPixel(10, 100));
        assertEquals(Color.BLUE, centre.getPixel(100, 100));
    }

    @Test
    public void rotationTurnsAndWhiteBackgroundFillsTransparency() {
        // The left red half ends on top of the 20x40 result, as a 90-degree clockwise turn places
        // it.
        Bitmap turned = BitmapUtils.rotateBitmap(split(40, 20, 20), 90, true);
        assertSize(20, 40, turned);
        assertEquals(Color.RED, turned.getPixel(10, 5));
        assertEquals(Color.BLUE, turned.getPixel(10, 35));
        Bitmap upright = split(40, 20, 0);
        // A full turn returns the same instance, and a null bitmap gives null rather than an
        // exception.
        assertSame(upright, BitmapUtils.rotateBitmap(upright, 360, true));
        assertNull(BitmapUtils.rotateBitmap(null, 90, true));

        // Every pixel but (0,0) is transparent, so the result shows white there and red at (0,0),
        // and the source is recycled.
        Bitmap clear = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        clear.setPixel(0, 0, Color.RED);
        Bitmap white = BitmapUtils.fillWhiteBG(clear);
        assertEquals(Color.WHITE, white.getPixel(5, 5));
        assertEquals(Color.RED, white.getPixel(0, 0));
        assertTrue(clear.isRecycled());
        // RGB_565 has no alpha channel, and such a bitmap is expected back unchanged.
        Bitmap opaque = Bitmap.createBitmap(10, 10, Bitmap.Config.RGB_565);
        assertSame(opaque, BitmapUtils.fillWhiteBG(opaque));
    }
}
