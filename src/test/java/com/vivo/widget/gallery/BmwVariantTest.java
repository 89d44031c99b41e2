/*
 * Checks that a PD2049 device with the BMW customisation, both set as system properties before the
 * app starts, switches each of the three providers to its BMW info, copies the BMW samples and
 * builds the 3x2 widget with the BMW crop rects. The test creates and starts WidgetApplication
 * itself against the test context, waits for its background sample copy, then places a widget.
 */
package com.vivo.widget.gallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.graphics.RectF;

import com.vivo.widget.gallery.desktop.ItemData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The variant is read once, when BuildInPicturesTask loads, so this class starts the app itself
 * after setting the device's properties.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class, shadows = BmwVariantTest.ProviderInfoSwitch.class)
public class BmwVariantTest {

    /** Robolectric does not shadow updateAppWidgetProviderInfo; this records its calls. */
    @Implements(AppWidgetManager.class)
    public static class ProviderInfoSwitch extends ShadowAppWidgetManager {
        /**
         * Static so the test can read what the shadow instance recorded; one entry per call, as
         * short class name and meta-data key.
         */
        static final List<String> sSwitched = new ArrayList<>();

        @Implementation
        protected void updateAppWidgetProviderInfo(ComponentName provider, String metaDataKey) {
            sSwitched.add(provider.getShortClassName() + " " + metaDataKey);
        }
    }

    /**
     * Reads a raw resource whole, to compare byte for byte with a copied sample file.
     */
    private static byte[] raw(int id) throws Exception {
        try (InputStream in = Hosts.app().getResources().openRawResource(id)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void pd2049WithBmwCustomisationUsesBmwSamplesRectsAndProviderInfo() throws Exception {
        // The overrides go in before the app object exists, so its start sees the BMW device.
        ShadowSystemProperties.override("ro.vivo.product.model", "PD2049F");
        ShadowSystemProperties.override("ro.product.customize.comercial", "CT-BMW");
        WidgetApplication app = new WidgetApplication();
        // attachBaseContext is protected, so reflection gives the app the test context before
        // onCreate.
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, app, "attachBaseContext",
                ClassParameter.from(Context.class, Hosts.app()));
        app.onCreate();
        // Blocks until the sample copy queued during onCreate has run.
        Hosts.awaitStart();

        assertEquals(Arrays.asList(".GalleryAppWidget gallery.appwidget.provider",
                ".GalleryAppWidget2x3 gallery.appwidget.provider",
                ".GalleryAppWidget3x2 gallery.appwidget.provider"), ProviderInfoSwitch.sSwitched);
        // Each provider's receiver meta-data should now point at the BMW info resource for its
        // size, taken in PROVIDER_CLS order.
        int[] bmwInfo = {R.xml.gallery_widget_info_bmw, R.xml.gallery_widget_info_bmw_2x3, R.xml.gallery_widget_info_bmw_3x2};
        for (int i = 0; i < bmwInfo.length; i++) {
            ComponentName provider = new ComponentName(app, GalleryWidgetUtils.PROVIDER_CLS[i]);
            assertEquals(bmwInfo[i], app.getPackageManager().getReceiverInfo(provider, PackageManager.GET_META_DATA)
                    .metaData.getInt("gallery.appwidget.provider"));
        }

        String dir = BuildInPicturesTask.getBuildInFileDir(app);
        // The first sample is the BMW picture while the second is the common one, both saved under
        // bmw file names.
        assertArrayEquals(raw(R.raw.sample_bmw_1), Files.readAllBytes(new File(dir, "sample_0_bmw_1.webp").toPath()));
        assertArrayEquals(raw(R.raw.sample_2), Files.readAllBytes(new File(dir, "sample_1_bmw_1.webp").toPath()));

        Hosts.startSystem();
        // Placed at 3 by 2 cells, 450 by 300 pixels, the first sample shows whole and the second
        // takes the strip rect also checked in GalleryWidgetUtilsTest.
        int id = Hosts.place(GalleryAppWidget3x2.class, GalleryAppWidget3x2.LAYOUT_ID, 3, 2);
        List<ItemData> samples = Hosts.image(id).mDataList;
        assertEquals(new File(dir, "sample_0_bmw_1.webp").getPath(), samples.get(0).filePath);
        assertEquals(new RectF(0, 0, 1, 1), samples.get(0).rectF);
        assertEquals(new RectF(0.031f, 0.08f, 0.895f, 0.473f), samples.get(1).rectF);
    }
}
