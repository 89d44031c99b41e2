/*
 * Serves one SQLite table of gallery widget records through a ContentProvider. Each query, insert,
 * update, delete and bulkInsert first calls getMatchTable, which rejects callers whose package is
 * not in WidgetConstant.DB_SAFE_PACKAGES and any URI other than the GalleryWidget path. The
 * operation then runs on the database held by the helper that onCreate builds. Write operations
 * that change at least one row notify observers through the ContentResolver.
 */
package com.vivo.widget.gallery.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.vivo.widget.gallery.desktop.WidgetConstant;
import com.vivo.widget.gallery.utils.LogUtil;

import java.util.Arrays;
import java.util.List;

public class RecommendProvider extends ContentProvider {
    private static final String TAG = "RecommendProvider";

    public static final int MATCH_CODE_TABLE_GALLERY_WIDGET = 0x05;//数据表

    public static final String AUTHORITY = "com.vivo.widget.gallery.provider.myprovider";
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(AUTHORITY, GalleryWidgetTable.TABLE_NAME,
                MATCH_CODE_TABLE_GALLERY_WIDGET);
    }

    /**
     * Built in onCreate, and the database file is opened only when getReadableDatabase or
     * getWritableDatabase is first called.
     */
    private MySQLiteOpenHelper mySQLiteOpenHelper;

    @Override
    public boolean onCreate() {
        LogUtil.d(TAG, "onCreate");
        mySQLiteOpenHelper = new MySQLiteOpenHelper(getContext());
        return true;
    }

    /**
     * Column names for the table, with _ID inherited from BaseColumns.
     */
    public static final class GalleryWidgetTable implements BaseColumns {
        public static final String TABLE_NAME = "GalleryWidget";
        public static final String PATH = "file_path";
        public static final String TYPE = "type";
        public static final String WIDGET_ID = "widget_id";
        public static final String LOCATION = "location";
        public static final String AI_REGION = "ai_region";
        public static final String IMAGE_ID = "image_id";
        public static final String GENERATE_TIME = "generate_time";
        /**
         * Default ordering by ascending row id, used when a query passes no sort order.
         */
        public static final String SORT_ORDER = _ID + " asc";

        /**
         * _ID as INTEGER PRIMARY KEY aliases the SQLite rowid, so rows inserted without an id get
         * one assigned. IF NOT EXISTS keeps a repeated run harmless.
         */
        public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                + _ID + " INTEGER PRIMARY KEY, " + IMAGE_ID + " INTEGER, "
                + PATH + " TEXT, " + TYPE + " INTEGER, " + WIDGET_ID + " TEXT, " + LOCATION + " TEXT,"
                + AI_REGION + " TEXT,"
                + GENERATE_TIME + " TEXT)";
    }

    private static class MySQLiteOpenHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "gallery-recommend.db";
        /**
         * Raising this calls onUpgrade, which only logs, so the existing table is left unchanged.
         */
        private static final int DATABASE_VERSION = 1;

        public MySQLiteOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the database file does not yet exist.
            db.execSQL(GalleryWidgetTable.CREATE_TABLE);
            LogUtil.d(TAG, "MySQLiteOpenHelper.onCreate end");
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            LogUtil.d(TAG, "onDowngrade " + oldVersion + "->" + newVersion);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            LogUtil.d(TAG, "onUpgrade oldVersion=" + oldVersion + " newVersion=" + newVersion);
        }
    }

    private String getMatchTable(Uri uri) {
        List<String> list = Arrays.asList(WidgetConstant.DB_SAFE_PACKAGES);
        // The package check runs before URI matching, so an unlisted caller gets "unsafe package"
        // even for an unknown URI.
        if (!list.contains(getCallingPackage())) {
            throw new IllegalArgumentException("unsafe package");
        }
        String table;
        switch (URI_MATCHER.match(uri)) {
            case MATCH_CODE_TABLE_GALLERY_WIDGET:
                table = GalleryWidgetTable.TABLE_NAME;
                break;
            default:
                throw new IllegalArgumentException("getMatchTable unknown URI[" + uri + "]");
        }
        return table;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String tableName = getMatchTable(uri);
        LogUtil.d(TAG,"query table：" + tableName);
        if (GalleryWidgetTable.TABLE_NAME.equals(tableName)) {
            // A null or empty sort order falls back to "_id asc".
            if (TextUtils.isEmpty(sortOrder)) {
                sortOrder = GalleryWidgetTable.SORT_ORDER;
            }
        } else {
            sortOrder = null;
        }
        return mySQLiteOpenHelper.getReadableDatabase().query(tableName, projection, selection,
                selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String tableName = getMatchTable(uri);
        LogUtil.d(TAG,"insert table：" + tableName);
        Uri newUri = null;
        // SQLiteDatabase.insert returns -1 on failure, which leaves newUri null and sends no
        // notification. For example, row 7 yields the request URI with /7 appended.
        long rowId = mySQLiteOpenHelper.getWritableDatabase().insert(tableName, null, values);
        if (rowId > 0) {
            newUri = ContentUris.withAppendedId(uri, rowId);
            getContext().getContentResolver().notifyChange(newUri, null);
        }
        return newUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String tableName = getMatchTable(uri);
        LogUtil.d(TAG,"delete table：" + tableName);
        // A null selection deletes every row, and observers are notified only if at least one row
        // was removed.
        int affectRows = mySQLiteOpenHelper.getWritableDatabase().delete(tableName, selection, selectionArgs);
        if (affectRows > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return affectRows;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String tableName = getMatchTable(uri);
        LogUtil.d(TAG,"update table：" + tableName);
        // Observers are notified only when at least one row matched and changed.
        int affectRows = mySQLiteOpenHelper.getWritableDatabase().update(tableName, values, selection, selectionArgs);
        if (affectRows > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return affectRows;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        String tableName = getMatchTable(uri);
        LogUtil.d(TAG,"bulkInsert table：" + tableName + ",length:" + values.length);
        int affectRows = 0;
        SQLiteDatabase db = mySQLiteOpenHelper.getWritableDatabase();
        // Grouping all inserts in one transaction makes the batch commit or roll back as a whole.
        db.beginTransaction();
        try {
            for (int i = 0; i < values.length; i++) {
                // With CONFLICT_REPLACE, a row whose _id already exists replaces the old row
                // instead of failing, and -1 signals an error.
                long result = db.insertWithOnConflict(tableName, null, values[i], SQLiteDatabase.CONFLICT_REPLACE);
                if (result >= 0) {
                    affectRows++;
                } else {
                    LogUtil.e(TAG, "bulkInsert values failed i = " + i + "  values[i] = " + values[i]);
                    // Returning before setTransactionSuccessful makes the finally block roll back
                    // every row already inserted in this batch, so the caller sees 0.
                    return 0;
                }
            }
            db.setTransactionSuccessful();
            if (affectRows > 0) {
                // The whole batch sends one notification on the base URI rather than one per row.
                getContext().getContentResolver().notifyChange(uri, null);
            }
            return affectRows;
        } finally {
            // Runs on both normal return and exception, and commits only if
            // setTransactionSuccessful was reached.
            db.endTransaction();
        }
    }
}
