/*
 * Drives the widget providers as the system and launcher would, through Hosts, and checks three
 * paths. An update builds each size's view with a wallpaper shortcut carrying the widget's id,
 * stored cover path and size index. A colour broadcast is relayed to each listed package and
 * stored only when it changes. A deletion marks the widget at once, then a second later clears its
 * stored keys and provider rows while another widget's stay. The main looper is idled after each
 * send so posted work runs before the assertions.
 */
package com.vivo.widget.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.vivo.common.widget.BBKAnimWidgetBase;
import com.vivo.widget.gallery.desktop.GalleryWidgetView2x2;
import com.vivo.widget.gallery.desktop.GalleryWidgetView2x3;
import com.vivo.widget.gallery.desktop.GalleryWidgetView3x2;
import com.vivo.widget.gallery.desktop.WidgetConstant;
import com.vivo.widget.gallery.desktop.WidgetViewManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseGalleryWidgetProviderTest {

    /** The system's part: hands the intent to that provider. */
    private static void send(AppWidgetProvider provider, Intent intent) {
        // Calls onReceive directly, as the system delivers an intent to that one provider, then
        // runs whatever it posted to the main looper.
        provider.onReceive(Hosts.app(), intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The sender's part: a broadcast that every provider's receiver takes. */
    private static void sendColour(String colour) {
        // Goes through the app's broadcast so every registered receiver gets it, unlike send,
        // which reaches a single provider.
        Hosts.app().sendBroadcast(new Intent("com.widget.color.changed").putExtra("color_whole", colour));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads every broadcast sent so far and keeps only refresh intents carrying a colour, as
     * package:colour, so the list shows both who got each relay and in what order.
     */
    private static List<String> relayedColours() {
        List<String> sent = new ArrayList<>();
        for (Intent intent : shadowOf(Hosts.app()).getBroadcastIntents()) {
            if ("gallery_widget_refresh".equals(intent.getAction()) && intent.hasExtra("data_color")) {
                sent.add(intent.getPackage() + ":" + intent.getStringExtra("data_color"));
            }
        }
        return sent;
    }

    @Test
    public void updateGivesEachIdItsSizesLayoutWithItsIdAndStoredCover() throws Exception {
        Object[][] sizes = {
                {GalleryAppWidget.class, GalleryAppWidget.LAYOUT_ID, GalleryWidgetView2x2.class},
                {GalleryAppWidget2x3.class, GalleryAppWidget2x3.LAYOUT_ID, GalleryWidgetView2x3.class},
                {GalleryAppWidget3x2.class, GalleryAppWidget3x2.LAYOUT_ID, GalleryWidgetView3x2.class}};
        // Views are built afresh on each update, so the class checked for each provider comes from
        // its own update.
        Hosts.launcher().setAlwaysRecreateViewsDuringUpdate(true);
        for (int type = 0; type < sizes.length; type++) {
            @SuppressWarnings("unchecked")
            Class<? extends AppWidgetProvider> provider = (Class<? extends AppWidgetProvider>) sizes[type][0];
            int id = Hosts.launcher().createWidget(provider, (Integer) sizes[type][1]);
            // The cover is stored under the widget's key before the update; the id doubles as
            // image id and file name so each widget's data can be told apart.
            DataManager.setWidgetParam(Hosts.app(), WidgetConstant.getCoverKey(id),
                    "{\"filePath\":\"/photos/" + id + ".jpg\",\"imageID\":" + id + "}");
            send(Hosts.launcher().getAppWidgetProviderFor(id), new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));

            assertEquals(sizes[type][2], Hosts.view(id).getClass());
            // The shortcut data is JSON whose shortcut array's second item holds the wallpaper
            // value; widgettype is expected to match the row index, 0 for 2x2, 1 for 2x3 and 2 for
            // 3x2.
            JSONObject wallpaper = new JSONArray(new JSONObject(((BBKAnimWidgetBase) Hosts.view(id))
                    .getWidgetDeepShortcutsData()).getString("shortcut")).getJSONObject(1).getJSONObject("value");
            assertEquals(id, wallpaper.getInt("widgetid"));
            assertEquals("/photos/" + id + ".jpg", wallpaper.getString("filepath"));
            assertEquals(type, wallpaper.getInt("widgettype"));
        }
    }

    @Test
    public void newColourIsRelayedOnceToEachSafePackageAndStored() {
        sendColour("black");
        List<String> expected = new ArrayList<>();
        for (String pkg : WidgetConstant.DB_SAFE_PACKAGES) {
            expected.add(pkg + ":black");
        }
        assertEquals(expected, relayedColours());
        assertEquals("black", DataManager.getWidgetParam(Hosts.app(), "app_name_color"));

        // A repeat of the same colour and an empty colour add no relays and leave the stored
        // value, so the list still equals expected.
        sendColour("black");
        sendColour("");
        assertEquals(expected, relayedColours());
        assertEquals("black", DataManager.getWidgetParam(Hosts.app(), "app_name_color"));
    }

    @Test
    public void deletionMarksAtOnceAndClearsThatWidgetsKeysAndRowsASecondLater() {
        // Sets up the providers with the app as RecommendProvider's caller, so the rows below can
        // be written.
        Hosts.startSystem();
        String[] suffixes = {"_cover", "_order", "_define", "_anim", "_isrecommendopen", "_isautoswitchopen",
                "_widgettaketurnstime", "_switch_start_time"};
        for (int id : new int[]{7, 8}) {
            for (String suffix : suffixes) {
                DataManager.setWidgetParam(Hosts.app(), id + suffix, "x");
            }
            // Rows with image ids 70 and 80 and type 10000 tie one picked photo to each widget.
            Hosts.addRow(id * 10, 10000, id, null);
        }
        send(new GalleryAppWidget(), new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
        // Right after deletion only the marker is set; the widget's own keys are still present
        // until the delayed work runs.
        assertEquals("delete", DataManager.getWidgetParam(Hosts.app(), "7_delete_widget"));
        assertEquals("x", DataManager.getWidgetParam(Hosts.app(), "7_cover"));

        // Advancing the main looper by one second runs the delayed clean-up; widget 8's keys serve
        // as the control.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (String suffix : suffixes) {
            assertEquals(suffix, "", DataManager.getWidgetParam(Hosts.app(), "7" + suffix));
            assertEquals(suffix, "x", DataManager.getWidgetParam(Hosts.app(), "8" + suffix));
        }
        assertEquals("", DataManager.getWidgetParam(Hosts.app(), "7_delete_widget"));
        try (Cursor rows = Hosts.app().getContentResolver().query(WidgetViewManager.CONTENT_URI,
                new String[]{"widget_id"}, null, null, null)) {
            assertEquals(1, rows.getCount());
            assertTrue(rows.moveToFirst());
            assertEquals("8", rows.getString(0));
        }

        // clearAllWidgetID removes the remaining widget's keys and rows too, leaving the table
        // empty.
        DataManager.clearAllWidgetID(Hosts.app());
        assertEquals("", DataManager.getWidgetParam(Hosts.app(), "8_cover"));
        try (Cursor rows = Hosts.app().getContentResolver().query(WidgetViewManager.CONTENT_URI,
                new String[]{"widget_id"}, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
    }
}
