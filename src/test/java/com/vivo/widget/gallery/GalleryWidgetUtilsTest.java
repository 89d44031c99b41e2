/*
 * Checks GalleryWidgetUtils' region parsing and its product checks. Region strings hold four
 * comma-separated numbers in thousandths of the picture, several regions joined by colons. A point
 * is a region's centre, while the rect chosen depends on the widget's aspect, the display size and
 * rotation. The product model's digits are compared, and the auto-switch default follows a
 * meta-data flag in the gallery package.
 */
package com.vivo.widget.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class GalleryWidgetUtilsTest {
    private static final RectF UNIT = new RectF(0, 0, 1, 1);

    @Test
    public void pointIsTheRectCentreInThousandths() {
        // The centre of 100..300 by 200..400 is 200,300, which in thousandths is 0.2, 0.3;
        // non-numbers or only three numbers fall back to 0.5, 0.5.
        assertEquals(new PointF(0.2f, 0.3f), GalleryWidgetUtils.convertStr2Point("100,200,300,400"));
        assertEquals(new PointF(0.001f, 0.001f), GalleryWidgetUtils.convertStr2Point("1,1,2,2"));
        assertEquals(new PointF(0.5f, 0.5f), GalleryWidgetUtils.convertStr2Point("a,b,c,d"));
        assertEquals(new PointF(0.5f, 0.5f), GalleryWidgetUtils.convertStr2Point("1,2,3"));
    }

    @Test
    public void rectIsTheLastWellFormedOneOrTheBestFitForTheDisplay() {
        assertEquals(new RectF(0, 0, 0.5f, 0.5f), GalleryWidgetUtils.convertStr2Rect("0,0,500,500"));
        // Of two well-formed regions the later one wins, a bad trailing one is passed over for the
        // last good one, and a bad number in the only region gives the whole picture.
        assertEquals(new RectF(0.1f, 0.1f, 0.2f, 0.2f), GalleryWidgetUtils.convertStr2Rect("0,0,500,500:100,100,200,200"));
        assertEquals(new RectF(0, 0, 0.5f, 0.5f), GalleryWidgetUtils.convertStr2Rect("0,0,500,500:bad"));
        assertEquals(UNIT, GalleryWidgetUtils.convertStr2Rect("x,0,1,1"));

        PointF wide = new PointF(3, 2);
        String rects = "0,0,1000,1000:31,80,895,473";
        RectF strip = new RectF(0.031f, 0.08f, 0.895f, 0.473f);
        // For a 3:2 widget the strip is chosen on a 400 by 400 display, the whole picture on 800
        // by 400, and the strip again on 800 by 400 with 90 degrees of rotation.
        assertEquals(strip, GalleryWidgetUtils.convertStr2Rect(rects, wide, 400, 400, 0));
        assertEquals(UNIT, GalleryWidgetUtils.convertStr2Rect(rects, wide, 800, 400, 0));
        assertEquals(strip, GalleryWidgetUtils.convertStr2Rect(rects, wide, 800, 400, 90));
        // Here the first region is kept over the later one, unlike the single-argument form.
        assertEquals(new RectF(0, 0, 0.5f, 0.5f),
                GalleryWidgetUtils.convertStr2Rect("0,0,500,500:500,500,1000,1000", wide, 400, 400, 0));
        // A zero display width, or no well-formed region at all, gives the whole picture.
        assertEquals(UNIT, GalleryWidgetUtils.convertStr2Rect("bad:" + rects, wide, 0, 400, 0));
        assertEquals(UNIT, GalleryWidgetUtils.convertStr2Rect("bad", wide, 400, 400, 0));
    }

    @Test
    public void productModelDecidesTheAutoSwitchDefaultWithTheGalleryFlag() {
        // With no gallery package installed the default is off.
        assertFalse(GalleryWidgetUtils.isAutoSwitchDefaultOpen(Hosts.app()));
        ShadowSystemProperties.override("ro.vivo.product.model", "PD2250F_EX");
        // Model PD2250F_EX reduces to 2250; the comparison behaves as text, so 2250 against 2249
        // is positive but against 999 negative, since 2 sorts before 9, and an empty argument
        // gives -1.
        assertEquals("2250", GalleryWidgetUtils.getProductModelStr());
        assertEquals(0, GalleryWidgetUtils.compareWithCurrentProduct("2250"));
        assertTrue(GalleryWidgetUtils.compareWithCurrentProduct("2249") > 0);
        assertTrue(GalleryWidgetUtils.compareWithCurrentProduct("999") < 0);
        assertEquals(-1, GalleryWidgetUtils.compareWithCurrentProduct(""));

        PackageInfo gallery = new PackageInfo();
        gallery.packageName = "com.vivo.gallery";
        gallery.applicationInfo = new ApplicationInfo();
        gallery.applicationInfo.packageName = gallery.packageName;
        gallery.applicationInfo.metaData = new Bundle();
        shadowOf(Hosts.app().getPackageManager()).installPackage(gallery);
        // The gallery package without the flag keeps the default off; reinstalling it with
        // widget_take_turns_time_show true turns it on.
        assertFalse(GalleryWidgetUtils.isAutoSwitchDefaultOpen(Hosts.app()));
        gallery.applicationInfo.metaData.putBoolean("widget_take_turns_time_show", true);
        shadowOf(Hosts.app().getPackageManager()).installPackage(gallery);
        assertTrue(GalleryWidgetUtils.isAutoSwitchDefaultOpen(Hosts.app()));
    }
}
