/*
 * Stores per-widget settings as strings in one private SharedPreferences file and deletes widget
 * rows from the provider at WidgetViewManager.CONTENT_URI. setWidgetParam and getWidgetParam
 * handle single keys. deleteWidgetID removes each widget's keys and then its database rows.
 * clearAllWidgetID wipes the whole preferences file and every row that has a widget id.
 */
package com.vivo.widget.gallery;

import android.content.Context;
import android.content.SharedPreferences;

import com.vivo.widget.gallery.desktop.WidgetConstant;
import com.vivo.widget.gallery.desktop.WidgetViewManager;
import com.vivo.widget.gallery.utils.LogUtil;

public class DataManager {
    private static final String PREFERENCES_TAG = "com.vivo.widget.gallery";
    public static String TAG = "DataManager";

    /**
     * The same file name is used on every call, so all callers read and write one shared
     * preferences store.
     */
    private static SharedPreferences getSharedPref(Context context) {
        return context.getSharedPreferences(PREFERENCES_TAG, Context.MODE_PRIVATE);
    }

    public static void deleteWidgetID(Context context, int[] appWidgetIds) {
        deleteSharedPref(context, appWidgetIds);
        deleteDatabase(context, appWidgetIds);
    }

    /**
     * The nine keys for each widget are removed in one batched edit and written with apply. A null
     * array is ignored.
     */
    private static void deleteSharedPref(Context context, int[] appWidgetIds) {
        if (appWidgetIds != null) {
            SharedPreferences.Editor editor = getSharedPref(context).edit();
            if (editor != null) {
                for (int appWidgetId : appWidgetIds) {
                    editor.remove(WidgetConstant.getCoverKey(appWidgetId));
                    editor.remove(WidgetConstant.getOrderKey(appWidgetId));
                    editor.remove(WidgetConstant.getDefineKey(appWidgetId));
                    editor.remove(WidgetConstant.getExampleAnimKey(appWidgetId));
                    editor.remove(WidgetConstant.getRecommendOpenKey(appWidgetId));
                    editor.remove(WidgetConstant.getAutoSwitchOpenKey(appWidgetId));
                    editor.remove(WidgetConstant.getWidgetTakeTurnsTimeKey(appWidgetId));
                    editor.remove(WidgetConstant.getSwitchTimeKey(appWidgetId));
                    editor.remove(WidgetConstant.getDelWidgetKey(appWidgetId));
                }
                editor.apply();
            }
            LogUtil.d(TAG, "deleteSharedPref");
        }
    }

    private static void deleteDatabase(Context context, int[] appWidgetIds) {
        if (appWidgetIds != null && appWidgetIds.length > 0) {
            // Example: ids {5, 9} build "widget_id IN (5,9)". An empty array is skipped above,
            // since it would otherwise produce an empty "()" list.
            StringBuilder where = new StringBuilder();
            where.append("(");
            for (int i = 0, len = appWidgetIds.length; i < len; i++) {
                if (i == len - 1) {
                    where.append(appWidgetIds[i]).append(")");
                } else {
                    where.append(appWidgetIds[i]).append(",");
                }
            }
            where.insert(0, "widget_id IN ");
            String sWhere = where.toString();
            LogUtil.d(TAG, "deleteDatabase  where = " + sWhere);
            try {
                // The ids are ints written straight into the clause, so no selection arguments are
                // passed. Provider errors are logged and not rethrown.
                int resCount = context.getContentResolver().delete(WidgetViewManager.CONTENT_URI, sWhere, null);
                LogUtil.d(TAG, "deleteDatabase  resCount = " + resCount);
            } catch (Exception e) {
                LogUtil.e(TAG, "deleteDatabase  e = " + e);
            }
        }
    }

    private static void deleteAllDatabase(Context context) {
        // Matches every row whose widget_id is set.
        String sWhere = "widget_id IS NOT NULL";
        LogUtil.d(TAG, "deleteAllDatabase  where = " + sWhere);
        try {
            int resCount = context.getContentResolver().delete(WidgetViewManager.CONTENT_URI, sWhere, null);
            LogUtil.d(TAG, "deleteAllDatabase  resCount = " + resCount);
        } catch (Exception e) {
            LogUtil.e(TAG, "deleteAllDatabase  e = " + e);
        }
    }

    public static void clearAllWidgetID(Context context) {
        SharedPreferences.Editor editor = getSharedPref(context).edit();
        if (editor != null) {
            // clear() drops every key in the file, including non-widget entries such as the color
            // stored under TYPE_APP_NAME_COLOR.
            editor.clear().apply();
        }
        deleteAllDatabase(context);
    }

    public static void setWidgetParam(Context context, String key, String value) {
        SharedPreferences.Editor editor = getSharedPref(context).edit();
        if (editor != null) {
            // apply updates the in-memory values at once and writes to disk in the background, so
            // a read right after this sees the new value.
            editor.putString(key, value).apply();
            LogUtil.d(TAG, "setWidgetParam key= " + key + " value= " + value);
        }
    }

    public static String getWidgetParam(Context context, String key) {
        SharedPreferences sharedPref = getSharedPref(context);
        // A missing key returns "", so callers cannot tell an absent value from one stored as
        // empty.
        String value = sharedPref.getString(key, "");
        LogUtil.d(TAG, "getWidgetParam key= " + key + " value= " + value);
        return value;
    }


}
