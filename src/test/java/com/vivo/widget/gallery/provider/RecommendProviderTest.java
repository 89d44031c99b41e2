/*
 * Exercises the recommendation content provider through the application's ContentResolver under
 * Robolectric. setUp takes the in-process provider registered for RecommendProvider.AUTHORITY and
 * sets the calling package to the gallery app. row() builds image_id/type/widget_id rows and
 * count() counts rows matching a selection. The tests then check insert, query, update and delete
 * results, the change notifications each sends, the rollback of a failing bulk insert, and the
 * refusal of id URIs and of other calling packages.
 */
package com.vivo.widget.gallery.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.vivo.widget.gallery.desktop.WidgetViewManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecommendProviderTest {
    private static final Uri TABLE = WidgetViewManager.CONTENT_URI;
    private ContentResolver mResolver;
    private RecommendProvider mProvider;

    @Before
    public void setUp() {
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
        // acquireContentProviderClient returns null when nothing is registered for the authority,
        // so a missing registration fails here. getLocalContentProvider gives the provider object
        // itself, which shadowOf needs in order to fake the caller.
        mProvider = (RecommendProvider) mResolver.acquireContentProviderClient(RecommendProvider.AUTHORITY)
                .getLocalContentProvider();
        // Every test starts as the allowed caller; otherCallersAndUnknownUrisAreRefused switches
        // it midway.
        shadowOf(mProvider).setCallingPackage("com.vivo.gallery");
    }

    private static ContentValues row(int imageId, int type, int widgetId) {
        ContentValues values = new ContentValues();
        values.put("image_id", imageId);
        values.put("type", type);
        values.put("widget_id", widgetId);
        return values;
    }

    /**
     * A null selection counts every row; the cursor is closed by try-with-resources even when an
     * assertion in a caller fails later.
     */
    private int count(String selection) {
        try (Cursor cursor = mResolver.query(TABLE, null, selection, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void allowedCallerInsertsQueriesUpdatesDeletesAndObserversAreTold() {
        // The expected TABLE + "/1" means the first row inserted in each test gets id 1.
        Uri inserted = mResolver.insert(TABLE, row(11, 10000, 3));
        assertEquals(TABLE + "/1", inserted.toString());
        assertEquals(3, mResolver.bulkInsert(TABLE, new ContentValues[]{row(12, 17, 0), row(13, 12, 0), row(14, 10000, 4)}));
        // Only images 11 and 14 have type 10000, and 11 was inserted first, so it comes back
        // first.
        try (Cursor cursor = mResolver.query(TABLE, new String[]{"image_id"}, "type = ?", new String[]{"10000"}, null)) {
            assertEquals(2, cursor.getCount());
            assertTrue(cursor.moveToFirst());
            assertEquals(11, cursor.getInt(0));
        }
        ContentValues picked = new ContentValues();
        picked.put("type", 10000);
        // Of the four rows, images 12 (type 17) and 13 (type 12) differ from 10000, so 2 rows
        // change and all 4 then match type 10000.
        assertEquals(2, mResolver.update(TABLE, picked, "type != ?", new String[]{"10000"}));
        assertEquals(4, count("type = 10000"));
        // Only image 14 has widget_id 4, so one row goes and 3 are left; widget 9 matches nothing.
        assertEquals(1, mResolver.delete(TABLE, "widget_id IN (4)", null));
        assertEquals(0, mResolver.delete(TABLE, "widget_id IN (9)", null));
        assertEquals(3, count(null));
        // insert, bulkInsert, update, delete: the delete that matched nothing tells no one
        assertEquals(4, shadowOf(mResolver).getNotifiedUris().size());
        // The first notification carries the new row's URI, not the table URI.
        assertEquals(inserted, shadowOf(mResolver).getNotifiedUris().get(0).uri);
    }

    @Test
    public void bulkInsertThatFailsMidwayLeavesNoRow() {
        ContentValues bad = row(2, 17, 0);
        // The unknown column makes the second of three inserts fail; zero rows and no
        // notifications afterwards show the first insert was undone too.
        bad.put("no_such_column", 1);
        assertThrows(RuntimeException.class,
                () -> mResolver.bulkInsert(TABLE, new ContentValues[]{row(1, 17, 0), bad, row(3, 17, 0)}));
        assertEquals(0, count(null));
        assertTrue(shadowOf(mResolver).getNotifiedUris().isEmpty());
    }

    @Test
    public void otherCallersAndUnknownUrisAreRefused() {
        // A URI with an id segment is refused even for the allowed caller.
        assertThrows(IllegalArgumentException.class, () -> mResolver.query(Uri.withAppendedPath(TABLE, "1"), null, null, null, null));
        // From here on every operation is expected to be refused for this package.
        shadowOf(mProvider).setCallingPackage("com.example.other");
        assertThrows(IllegalArgumentException.class, () -> mResolver.query(TABLE, null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> mResolver.insert(TABLE, row(1, 17, 0)));
        assertThrows(IllegalArgumentException.class, () -> mResolver.delete(TABLE, null, null));
    }
}
