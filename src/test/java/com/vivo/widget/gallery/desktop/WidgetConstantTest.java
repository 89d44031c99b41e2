/*
 * Checks that getWidgetRateWH gives each size type its cell width and height as a PointF, and that
 * an unknown type such as 7 falls back to 2 by 2.
 */
package com.vivo.widget.gallery.desktop;

import static org.junit.Assert.assertEquals;

import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetConstantTest {

    @Test
    public void sizeTypesGiveTheirCellsAndUnknownOnesTwoByTwo() {
        assertEquals(new PointF(2, 2), WidgetConstant.getWidgetRateWH(WidgetConstant.WIDGET_SIZE_TYPE_2X2));
        assertEquals(new PointF(2, 3), WidgetConstant.getWidgetRateWH(WidgetConstant.WIDGET_SIZE_TYPE_2X3));
        assertEquals(new PointF(3, 2), WidgetConstant.getWidgetRateWH(WidgetConstant.WIDGET_SIZE_TYPE_3X2));
        assertEquals(new PointF(2, 2), WidgetConstant.getWidgetRateWH(7));
    }
}
