/*
 * Drives one placed 2x2 gallery widget the way the launcher and the gallery app do, by picking
 * photos, sending broadcasts, dragging, tapping and switching it active or inactive. It checks the
 * photo list, the current photo, the drawn pixels and the parameters stored through DataManager
 * under keys that begin with the widget id. setUp places a fresh widget for each test. The helpers
 * read its WidgetImageView, using mDataList for the list and getCurData for the current item.
 */
package com.vivo.widget.gallery.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.provider.MediaStore;

import com.google.gson.Gson;
import com.vivo.common.widget.BBKAnimWidgetBase;
import com.vivo.widget.gallery.DataManager;
import com.vivo.widget.gallery.GalleryAppWidget;
import com.vivo.widget.gallery.Hosts;
import com.vivo.widget.gallery.cache.ImageCacheService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetViewManagerTest {
    /**
     * Id of the widget placed in setUp; every helper and broadcast targets it, and mId + 1 stands
     * for some other widget.
     */
    private int mId;

    @Before
    public void setUp() {
        Hosts.startSystem();
        mId = Hosts.place(GalleryAppWidget.class, GalleryAppWidget.LAYOUT_ID, 2, 2);
    }

    private List<String> shown() {
        List<String> paths = new ArrayList<>();
        for (ItemData item : Hosts.image(mId).mDataList) {
            paths.add(item.filePath);
        }
        return paths;
    }

    private String current() {
        return Hosts.image(mId).getCurData().filePath;
    }

    private ItemData storedCover() {
        // Decodes the cover JSON stored under the widget id plus _cover into an ItemData.
        return new Gson().fromJson(DataManager.getWidgetParam(Hosts.app(), mId + "_cover"), ItemData.class);
    }

    /** Picks the given photos for this widget, in order; returns their image ids. */
    private long[] pick(File... photos) throws Exception {
        // Each photo gets an image id and a row tying it to this widget, and settle runs once
        // after every row is added; the ids come back in pick order.
        long[] ids = new long[photos.length];
        for (int i = 0; i < photos.length; i++) {
            ids[i] = Hosts.addPhoto(photos[i], 0, 0);
            Hosts.addRow(ids[i], 10000, mId, null);
        }
        Hosts.settle();
        return ids;
    }

    private void send(String action, String key, Object value) {
        Intent intent = new Intent(action);
        // These broadcasts carry the id under widgetid, while the cover and order broadcasts below
        // use widget_id.
        intent.putExtra("widgetid", mId);
        if (value instanceof Boolean) {
            intent.putExtra(key, (Boolean) value);
        } else {
            // Any value that is not a Boolean is cast to Integer, so only those two types can be
            // sent.
            intent.putExtra(key, (Integer) value);
        }
        Hosts.broadcast(intent);
    }

    private void idle(int seconds) {
        // Advances the main looper's clock so timed work such as auto switching runs, then
        // settles.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        Hosts.settle();
    }

    @Test
    public void photoListPutsPickedPhotosFirstInStoredOrderThenTitledRecommendations() throws Exception {
        // Before any photo is picked, the widget shows its three sample photos.
        List<String> samples = shown();
        assertEquals(3, samples.size());
        assertTrue(samples.get(0).endsWith("sample_0_1.webp"));
        assertEquals("Sample photo", Hosts.image(mId).getCurData().description);

        File first = Hosts.photo("first", 800, 600, Color.RED);
        File second = Hosts.photo("second", 600, 800, Color.GREEN);
        File gone = Hosts.photo("gone", 600, 600, Color.GRAY);
        File newYear = Hosts.photo("newyear", 800, 800, Color.BLUE);
        File flowers = Hosts.photo("flowers", 1000, 1000, Color.YELLOW);
        File strip = Hosts.photo("strip", 3000, 500, Color.CYAN);
        File other = Hosts.photo("other", 500, 500, Color.BLACK);
        long[] picked = pick(first, second, gone);
        // The deleted file must drop out of the list at the rebuild.
        assertTrue(gone.delete());
        Calendar taken = Calendar.getInstance();
        taken.set(2021, Calendar.MARCH, 4, 12, 0);
        // newYear, flowers and strip share one taken time and get rows with 0 in place of a widget
        // id, while other is tied to the next widget id.
        Hosts.addRow(Hosts.addPhoto(newYear, 0, taken.getTimeInMillis()), 17, 0, null);
        Hosts.addRow(Hosts.addPhoto(flowers, 0, taken.getTimeInMillis()), 12, 0, null);
        Hosts.addRow(Hosts.addPhoto(strip, 0, taken.getTimeInMillis()), 17, 0, null);
        Hosts.addRow(Hosts.addPhoto(other, 0, 0), 10000, mId + 1, null);
        // The stored order names second before first, and it overrides the order of picking.
        DataManager.setWidgetParam(Hosts.app(), mId + "_order", picked[1] + ", " + picked[0]);
        Hosts.rebuild(mId, 2, 2);

        // Picked photos come first in stored order, then recommendations; gone is deleted, other
        // belongs to another widget, and strip, which differs from newYear only in its 3000x500
        // size, is left out.
        assertEquals(Arrays.asList(second.getPath(), first.getPath(), newYear.getPath(), flowers.getPath()), shown());
        ArrayList<ItemData> items = Hosts.image(mId).mDataList;
        assertEquals("New Year", items.get(2).description);
        // New Year carries no date, while Flowers gets its year and an unpadded year/month/day
        // date.
        assertEquals("", items.get(2).date);
        assertEquals("Flowers", items.get(3).description);
        assertEquals("2021", items.get(3).year);
        assertEquals("2021/3/4", items.get(3).date);

        send("gallery_widget_recommend_switch", "is_recommend_show", false);
        // Turning recommendations off leaves only the picked photos.
        assertEquals(Arrays.asList(second.getPath(), first.getPath()), shown());
    }

    @Test
    public void coverIsStoredAsJsonAndShownAgainAfterRequeryAndRebuild() throws Exception {
        File first = Hosts.photo("first", 600, 600, Color.RED);
        File second = Hosts.photo("second", 600, 600, Color.GREEN);
        pick(first, second);
        // Picking makes the first photo the stored cover.
        assertEquals(first.getPath(), storedCover().filePath);
        Hosts.broadcast(new Intent("gallery_widget_switch_cover").putExtra("widget_id", mId)
                .putExtra("cover_path", second.getPath()));
        assertEquals(second.getPath(), storedCover().filePath);

        pick(Hosts.photo("third", 600, 600, Color.BLUE));
        assertEquals(3, shown().size());
        // Adding a photo requeries the list but keeps the chosen cover current, and a rebuild
        // restores it from the stored JSON.
        assertEquals(second.getPath(), current());
        Hosts.rebuild(mId, 2, 2);
        assertEquals(second.getPath(), current());
    }

    @Test
    public void currentPhotoIsDrawnFromTheServiceThumbnail() throws Exception {
        File red = Hosts.photo("red", 600, 600, Color.RED);
        pick(red);
        WidgetImageView image = Hosts.image(mId);
        // The cache key is the photo's content URI, the view's width and height and a trailing 0;
        // it expects this photo to have image id 1.
        String key = "content://media/external/images/media/1_" + image.getWidth() + "x" + image.getHeight() + "_0";
        assertTrue(ImageCacheService.getInstance(Hosts.app()).checkImageData(key));
        // After 16 ms of display the centre pixel must be nearly pure red, drawn from the cached
        // thumbnail.
        int pixel = Hosts.display(image, 16).getPixel(image.getWidth() / 2, image.getHeight() / 2);
        assertTrue(Color.red(pixel) > 240 && Color.green(pixel) < 16 && Color.blue(pixel) < 16);
    }

    @Test
    public void flingsSwitchPhotosShortDragsSpringBackAndAutoSwitchWaitsItsTime() throws Exception {
        File[] photos = {Hosts.photo("a", 600, 600, Color.RED), Hosts.photo("b", 600, 600, Color.GREEN),
                Hosts.photo("c", 600, 600, Color.BLUE)};
        pick(photos);
        WidgetImageView image = Hosts.image(mId);
        // A drag of -200 with second argument 50 moves to the next photo and stores it as cover,
        // and +200 moves back.
        Hosts.drag(image, -200, 50);
        assertEquals(photos[1].getPath(), current());
        assertEquals(photos[1].getPath(), storedCover().filePath);
        Hosts.drag(image, 200, 50);
        assertEquals(photos[0].getPath(), current());
        // A drag of -40 with 1000 springs back to the same photo.
        Hosts.drag(image, -40, 1000);
        assertEquals(photos[0].getPath(), current());

        // Both settings are sent before onActive, so switching runs every 10 seconds: nothing
        // changes at 9 seconds, and at 11 the next photo is current and stored as cover.
        send("gallery_widget_auto_switch", "is_autoswitch_open", true);
        send("gallery_widget_take_turns_time", "widget_take_turns_time", 10);
        ((BBKAnimWidgetBase) Hosts.view(mId)).onActive(0, 0);
        idle(9);
        assertEquals(photos[0].getPath(), current());
        idle(2);
        assertEquals(photos[1].getPath(), current());
        assertEquals(photos[1].getPath(), storedCover().filePath);
    }

    @Test
    public void firstShowingNudgesTowardThePreviousPhotoOnce() throws Exception {
        WidgetImageView image = Hosts.image(mId);
        int middle = image.getHeight() / 2;
        // At 450 ms the left edge shows a blue-dominated image, the nudge toward the previous
        // sample, and by 1000 ms the red-dominated current sample is back.
        int nudged = Hosts.display(image, 450).getPixel(1, middle);
        assertTrue(Color.blue(nudged) > 150 && Color.red(nudged) < 60);
        int rested = Hosts.display(image, 1000).getPixel(1, middle);
        assertTrue(Color.red(rested) > 180 && Color.blue(rested) < 60);
        // The _anim parameter set to show marks the nudge as done.
        assertEquals("show", DataManager.getWidgetParam(Hosts.app(), mId + "_anim"));

        Hosts.rebuild(mId, 2, 2);
        image = Hosts.image(mId);
        // After a rebuild the frames at 16 ms and 700 ms match, so the nudge is not played again.
        assertEquals(Hosts.display(image, 16).getPixel(2, middle), Hosts.display(image, 700).getPixel(2, middle));
    }

    @Test
    public void singlePhotoNeitherSwipesNorAutoSwitches() throws Exception {
        File only = Hosts.photo("only", 600, 600, Color.RED);
        pick(only);
        send("gallery_widget_auto_switch", "is_autoswitch_open", true);
        send("gallery_widget_take_turns_time", "widget_take_turns_time", 5);
        ((BBKAnimWidgetBase) Hosts.view(mId)).onActive(0, 0);
        Hosts.drag(Hosts.image(mId), -200, 50);
        // With one photo, neither a drag nor 20 seconds of 5-second auto switching changes the
        // list or the current photo.
        idle(20);
        assertEquals(1, shown().size());
        assertEquals(only.getPath(), current());
    }

    @Test
    public void tapOpensTheViewerWithThePhotoOrTheSettingScreenWithNone() throws Exception {
        File red = Hosts.photo("red", 600, 600, Color.RED);
        File green = Hosts.photo("green", 600, 600, Color.GREEN);
        pick(red, green);
        Hosts.tap(Hosts.image(mId));
        // getNextStartedActivity hands back started intents in order, consuming each one.
        Intent viewer = shadowOf(Hosts.app()).getNextStartedActivity();
        assertEquals("com.android.gallery3d.app.Gallery", viewer.getComponent().getClassName());
        assertEquals("com.vivo.gallery", viewer.getComponent().getPackageName());
        // The viewer gets the current photo's path, the widget id as a string, the index and the
        // content URIs of the whole list in list order.
        assertEquals(red.getPath(), viewer.getStringExtra("filepath"));
        assertEquals(String.valueOf(mId), viewer.getStringExtra("widget_id"));
        assertEquals(0, viewer.getIntExtra("index-hint", -1));
        assertEquals(Arrays.asList(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1",
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/2"), viewer.getStringArrayListExtra("ImagesUri"));

        // A widget view never bound to a placed widget has no photos, and a tap on it opens the
        // setting screen with from0size set.
        GalleryWidgetView2x2 unbound = new GalleryWidgetView2x2(Hosts.app());
        Hosts.tap(unbound.findViewById(com.vivo.widget.gallery.R.id.widget_view));
        Intent setting = shadowOf(Hosts.app()).getNextStartedActivity();
        assertEquals("com.android.gallery3d.vivo.recommend.GalleryWidgetSettingActivity",
                setting.getComponent().getClassName());
        assertTrue(setting.getBooleanExtra("from0size", false));

        // Emptying the list of a bound widget also sends a tap to the setting screen.
        Hosts.image(mId).setData(new ArrayList<>(), 0);
        Hosts.tap(Hosts.image(mId));
        setting = shadowOf(Hosts.app()).getNextStartedActivity();
        assertEquals("com.android.gallery3d.vivo.recommend.GalleryWidgetSettingActivity",
                setting.getComponent().getClassName());
    }

    @Test
    public void galleryBroadcastsChangeOnlyTheirWidgetAndAreStored() throws Exception {
        File[] photos = {Hosts.photo("a", 600, 600, Color.RED), Hosts.photo("b", 600, 600, Color.GREEN),
                Hosts.photo("c", 600, 600, Color.BLUE)};
        long[] ids = pick(photos);

        // A cover switch for another widget id leaves this one unchanged.
        Hosts.broadcast(new Intent("gallery_widget_switch_cover").putExtra("widget_id", mId + 1)
                .putExtra("cover_path", photos[2].getPath()));
        assertEquals(photos[0].getPath(), current());
        Hosts.broadcast(new Intent("gallery_widget_switch_cover").putExtra("widget_id", mId)
                .putExtra("cover_path", photos[2].getPath()));
        assertEquals(photos[2].getPath(), current());
        assertEquals(photos[2].getPath(), storedCover().filePath);

        // The new order is sent as image id strings and stored as the ids joined by comma and
        // space.
        ArrayList<String> order = new ArrayList<>(Arrays.asList(ids[2] + "", ids[0] + "", ids[1] + ""));
        Hosts.broadcast(new Intent("gallery_widget_order_changed").putExtra("widget_id", mId)
                .putStringArrayListExtra("data_id_list", order));
        assertEquals(Arrays.asList(photos[2].getPath(), photos[0].getPath(), photos[1].getPath()), shown());
        assertEquals(ids[2] + ", " + ids[0] + ", " + ids[1], DataManager.getWidgetParam(Hosts.app(), mId + "_order"));

        send("gallery_widget_recommend_switch", "is_recommend_show", false);
        send("gallery_widget_auto_switch", "is_autoswitch_open", true);
        send("gallery_widget_take_turns_time", "widget_take_turns_time", 10);
        // The switches are stored as close or open, and the interval as its decimal text.
        assertEquals("close", DataManager.getWidgetParam(Hosts.app(), mId + "_isrecommendopen"));
        assertEquals("open", DataManager.getWidgetParam(Hosts.app(), mId + "_isautoswitchopen"));
        assertEquals("10", DataManager.getWidgetParam(Hosts.app(), mId + "_widgettaketurnstime"));

        assertTrue(photos[1].delete());
        // The refresh broadcast flagged widget_sample_ready, the one the application start sends,
        // makes the widget drop the deleted photo.
        Hosts.broadcast(new Intent("gallery_widget_refresh").putExtra("widget_sample_ready", true));
        assertEquals(Arrays.asList(photos[2].getPath(), photos[0].getPath()), shown());
    }

    @Test
    public void launcherCallsRequeryOnActiveStopOnInactiveAndGiveShortcuts() throws Exception {
        File red = Hosts.photo("red", 600, 600, Color.RED);
        File green = Hosts.photo("green", 600, 600, Color.GREEN);
        long[] ids = pick(red, green);
        BBKAnimWidgetBase widget = (BBKAnimWidgetBase) Hosts.view(mId);

        ContentValues rotated = new ContentValues();
        rotated.put("orientation", 90);
        Hosts.app().getContentResolver().update(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(ids[0] + "").build(), rotated, null, null);
        Hosts.settle();
        // The orientation change in the media store is not seen until onActive requeries.
        assertEquals(0, Hosts.image(mId).getCurData().rotation);
        widget.onActive(0, 0);
        Hosts.settle();
        assertEquals(90, Hosts.image(mId).getCurData().rotation);

        // The shortcut field holds the JSON array as a string, so it is parsed a second time.
        JSONArray shortcuts = new JSONArray(new JSONObject(widget.getWidgetDeepShortcutsData()).getString("shortcut"));
        assertEquals(2, shortcuts.length());
        assertEquals("gallerywidgetsettingactivity", shortcuts.getJSONObject(0).getString("action"));
        // The second shortcut carries the current photo's path, its rotation and the 2x2 size
        // type.
        JSONObject wallpaper = shortcuts.getJSONObject(1).getJSONObject("value");
        assertEquals(red.getPath(), wallpaper.getString("filepath"));
        assertEquals(90, wallpaper.getInt("rotation"));
        assertEquals(WidgetConstant.WIDGET_SIZE_TYPE_2X2, wallpaper.getInt("widgettype"));
        // An unbound view gives an empty JSON object.
        assertEquals("{}", new GalleryWidgetView2x2(Hosts.app()).getWidgetDeepShortcutsData());

        send("gallery_widget_auto_switch", "is_autoswitch_open", true);
        send("gallery_widget_take_turns_time", "widget_take_turns_time", 10);
        widget.onActive(0, 0);
        widget.onInactive(0);
        // After onInactive no switch happens within 30 seconds and no service connection has been
        // unbound yet; by 61 seconds in total exactly one has.
        idle(30);
        assertEquals(red.getPath(), current());
        assertTrue(shadowOf(Hosts.app()).getUnboundServiceConnections().isEmpty());
        idle(31);
        assertEquals(1, shadowOf(Hosts.app()).getUnboundServiceConnections().size());
    }
}
