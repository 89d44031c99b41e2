/*
 * Runs a demonstration rather than assertions. It starts the test system and places a 2x2, a 2x3
 * and a 3x2 widget. It can also tie the photos named in the photos system property to all three.
 * After activating them and letting pending work finish, it prints each widget's photo count,
 * current photo, description and deep-shortcut data. It then saves a PNG of each drawn view under
 * target.
 */
package com.vivo.widget.gallery;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.vivo.common.widget.BBKAnimWidgetBase;
import com.vivo.widget.gallery.desktop.WidgetImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: places one widget of each size as a launcher would and prints what each shows.
 * Run with: mvn -q test -Dtest=WidgetExample [-Dphotos=a.jpg,b.png]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetExample {

    @Test
    public void start() throws Exception {
        Hosts.startSystem();
        int[] ids = {
                Hosts.place(GalleryAppWidget.class, GalleryAppWidget.LAYOUT_ID, 2, 2),
                Hosts.place(GalleryAppWidget2x3.class, GalleryAppWidget2x3.LAYOUT_ID, 2, 3),
                Hosts.place(GalleryAppWidget3x2.class, GalleryAppWidget3x2.LAYOUT_ID, 3, 2)};
        String photos = System.getProperty("photos", "");
        // A missing or empty property gives no photos, because splitting an empty string would
        // yield one empty name.
        for (String photo : photos.isEmpty() ? new String[0] : photos.split(",")) {
            long imageId = Hosts.addPhoto(new File(photo).getAbsoluteFile(), 0, System.currentTimeMillis());
            for (int id : ids) {
                // Each photo is tied to every placed widget, so all three lists grow together.
                Hosts.addRow(imageId, 10000, id, null);
            }
        }
        for (int id : ids) {
            ((BBKAnimWidgetBase) Hosts.view(id)).onActive(0, 0);
        }
        // The clock moves two seconds between two settle calls, so delayed main-looper work runs
        // and whatever it starts is settled before the widgets are read.
        Hosts.settle();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Hosts.settle();
        for (int id : ids) {
            View view = Hosts.view(id);
            WidgetImageView image = view.findViewById(R.id.widget_view);
            System.out.println("widget " + id + " (" + view.getClass().getSimpleName() + "): "
                    + image.mDataList.size() + " photos, current " + image.getCurData().filePath
                    + " \"" + image.getCurData().description + "\"");
            System.out.println("  shortcuts: " + ((BBKAnimWidgetBase) view).getWidgetDeepShortcutsData());
            // The view is drawn at its laid-out size into an ARGB bitmap, and the PNG path is
            // printed so the picture can be opened.
            Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(shot));
            File png = new File("target/widget-" + id + ".png").getAbsoluteFile();
            try (FileOutputStream out = new FileOutputStream(png)) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  picture: " + png);
        }
    }
}
