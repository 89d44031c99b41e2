/*
 * Gathers the shared strings and numbers of the gallery widget. These include Bundle keys, setting
 * names, action strings and package names, plus per-widget key builders that prefix a suffix with
 * the widget id. It also defines the three size types and maps each to its width-to-height rate.
 */
package com.vivo.widget.gallery.desktop;

import android.graphics.PointF;

public class WidgetConstant {
    public static final String WIDGET_SAMPLE_READY = "widget_sample_ready";

    public static final String WIDGET_DATA_COLOR = "data_color";
    public static final String WIDGET_DATA_ID_LIST = "data_id_list";
    /**
     * Bundle keys that setParams in each widget view reads.
     */
    public static final String WIDGET_DATA_ID = "widget_id";
    public static final String WIDGET_DATA_COVER_PATH = "cover_path";

    public static final String WIDGET_HIDE_RECOMMEND = "gallery_widget_recommend_switch";
    public static final String WIDGET_AUTO_SWITCH = "gallery_widget_auto_switch";
    public static final String WIDGET_TAKE_TURNS_TIME = "gallery_widget_take_turns_time";
    public static final String WIDGET_SWITCH_COVER = "gallery_widget_switch_cover";
    public static final String WIDGET_ORDER_CHANGED = "gallery_widget_order_changed";
    public static final String WIDGET_REFRESH = "gallery_widget_refresh";
    public static final String WIDGET_CLOSE = "gallery_widget_close";

    /**
     * Holds the same text as the platform's media-mounted intent action.
     */
    public static final String WIDGET_SD_MOUNTED = "android.intent.action.MEDIA_MOUNTED";

    /**
     * Each builder joins the widget id to a fixed suffix, so every widget gets its own key, e.g.
     * id 5 gives "5_order" here and "5_cover" below.
     */
    public static String getOrderKey(int widgetId) {
        return (widgetId + "_order");
    }

    public static String getCoverKey(int widgetId) {
        return (widgetId + "_cover");
    }

    public static String getExampleAnimKey(int widgetId) {
        return widgetId + "_anim";
    }

    public static String getDefineKey(int widgetId) {
        return widgetId + "_define";
    }

    public static String getRecommendOpenKey(int widgetId) {
        return widgetId + "_isrecommendopen";
    }

    public static String getAutoSwitchOpenKey(int widgetId) {
        return widgetId + "_isautoswitchopen";
    }

    public static String getWidgetTakeTurnsTimeKey(int widgetId) {
        return widgetId + "_widgettaketurnstime";
    }

    public static String getSwitchTimeKey(int widgetId) {
        return widgetId + "_switch_start_time";
    }

    public static String getDelWidgetKey(int widgetId) {
        return widgetId + "_delete_widget";
    }

    public static final String GALLERY_WIDGET_PKG_NAME = "com.vivo.widget.gallery";
    public static final String GALLERY_PKG_NAME =  "com.vivo.gallery";

    public static final String[] DB_SAFE_PACKAGES = {"com.android.launcher3", "com.vivo.hiboard", "com.vivo.gallery", "com.vivo.widget.gallery"};
    public static final String TYPE_EXAMPLE_ANIM_SHOW = "widget_example_show";
    public static final String ACTION_WIDGET_COLOR_CHANGED = "com.widget.color.changed";
    public static final String TYPE_APP_NAME_COLOR = "app_name_color";

    /**
     * Size type codes passed to WidgetViewManager by the three widget views and read by
     * getWidgetRateWH.
     */
    public static final int WIDGET_SIZE_TYPE_2X2 = 0;
    public static final int WIDGET_SIZE_TYPE_2X3 = 1;
    public static final int WIDGET_SIZE_TYPE_3X2 = 2;

    /**
     * Returns the grid columns and rows for a size type, e.g. WIDGET_SIZE_TYPE_3X2 gives (3, 2);
     * an unknown value falls back to (2, 2).
     */
    public static PointF getWidgetRateWH(int size) {
        PointF pointF = new PointF();
        switch (size) {
            case WIDGET_SIZE_TYPE_2X2:
                pointF.set(2, 2);
                break;
            case WIDGET_SIZE_TYPE_2X3:
                pointF.set(2, 3);
                break;
            case WIDGET_SIZE_TYPE_3X2:
                pointF.set(3, 2);
                break;
            default:
                pointF.set(2,2);
                break;
        }
        return pointF;
    }

    public static final float WIDGET_RECOMMEND_SHOW_LIMIT = 0.45f;
}
