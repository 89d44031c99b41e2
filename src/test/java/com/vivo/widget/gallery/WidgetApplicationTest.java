/*
 * Checks what the application start does with the built-in sample photos. It expects three samples
 * copied into a dot-named Pictures folder beside a .nomedia file. It also expects one refresh
 * broadcast flagged widget_sample_ready for each entry of WidgetConstant.DB_SAFE_PACKAGES. The
 * test then starts the application again to show that nothing is copied or broadcast a second
 * time.
 */
package com.vivo.widget.gallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import com.vivo.widget.gallery.desktop.WidgetConstant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetApplicationTest {

    /** Waits for the sample copy that the start left running, and returns the broadcasts sent. */
    private static List<Intent> sampleReadyBroadcasts(WidgetApplication app) throws InterruptedException {
        // The copy keeps running after the start returns, so the helper waits for it before
        // reading the recorded broadcasts.
        Hosts.awaitStart();
        List<Intent> sent = new ArrayList<>();
        // Only broadcasts that carry the widget_sample_ready flag are kept, so other broadcasts
        // sent during start-up do not count.
        for (Intent intent : Shadows.shadowOf(app).getBroadcastIntents()) {
            if (intent.getBooleanExtra("widget_sample_ready", false)) {
                sent.add(intent);
            }
        }
        return sent;
    }

    @Test
    public void startCopiesTheSamplesOnceBesideNomediaAndTellsEachSafePackage() throws Exception {
        WidgetApplication app = (WidgetApplication) RuntimeEnvironment.getApplication();
        List<Intent> ready = sampleReadyBroadcasts(app);

        // The folder name is a dot followed by the hashCode of the package name string.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "." + "com.vivo.widget.gallery".hashCode());
        String[] names = dir.list();
        // File.list gives no fixed order, so the names are sorted before they are compared.
        Arrays.sort(names);
        assertArrayEquals(new String[]{".nomedia", "sample_0_1.webp", "sample_1_1.webp", "sample_2_1.webp"}, names);
        List<String> packages = new ArrayList<>();
        for (Intent intent : ready) {
            assertEquals("gallery_widget_refresh", intent.getAction());
            packages.add(intent.getPackage());
        }
        // The packages must match the constant in both content and order.
        assertEquals(Arrays.asList(WidgetConstant.DB_SAFE_PACKAGES), packages);

        long copied = new File(dir, "sample_0_1.webp").lastModified();
        // Clearing the recorded broadcasts makes the next check see only what the second onCreate
        // sends.
        Shadows.shadowOf(app).clearBroadcastIntents();
        app.onCreate();
        assertTrue(sampleReadyBroadcasts(app).isEmpty());
        // An unchanged modification time shows the sample was not written again.
        assertEquals(copied, new File(dir, "sample_0_1.webp").lastModified());
    }
}
