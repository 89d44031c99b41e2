package com.vivo.widget.gallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WidgetApplicationTest {

    @Test
    public void startCopiesTheSamplesOnceBesideNomedia() throws Exception {
        WidgetApplication app = (WidgetApplication) RuntimeEnvironment.getApplication();
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "." + "com.vivo.widget.gallery".hashCode());
        String[] names = dir.list();
        Arrays.sort(names);
        assertArrayEquals(new String[]{".nomedia", "sample_0_1.webp", "sample_1_1.webp", "sample_2_1.webp"}, names);
        Intent ready = Shadows.shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("gallery_widget_refresh", ready.getAction());
    }
}
