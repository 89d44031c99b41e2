/*
 * Collects helpers for the gallery home-screen widgets: it pushes RemoteViews to placed widgets,
 * broadcasts refresh notices, reads desktop settings, parses rectangle strings and identifies the
 * device product. The update path pairs each provider class in PROVIDER_CLS with the layout at the
 * same index in LAYOUT_IDS. It builds one RemoteViews per widget id and passes the id and cover
 * through a Bundle to a setParams method on the image_switcher_1 view. The parsers turn
 * "left,top,right,bottom" integer lists, joined by ":", into fractions through FACT. Product name
 * and model are looked up once and cached in static fields.
 */
package com.vivo.widget.gallery;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.vivo.widget.gallery.desktop.WidgetConfig;
import com.vivo.widget.gallery.desktop.WidgetConstant;
import com.vivo.widget.gallery.utils.LogUtil;
import com.vivo.widget.gallery.utils.ReflectWrapper;

import java.util.ArrayList;
import java.util.List;

public class GalleryWidgetUtils {
    /**
     * PROVIDER_CLS and LAYOUT_IDS are parallel, and updateRemoteView(context, id, type, coverId)
     * takes the same index as type, so reordering one array requires reordering the other.
     */
    public static String[] PROVIDER_CLS = {GalleryAppWidget.PROVIDER_CLASS,
        GalleryAppWidget2x3.PROVIDER_CLASS,
        GalleryAppWidget3x2.PROVIDER_CLASS};

    private static final String WIDGET_GALLERY = "gallery.appwidget.provider";
    private static final String WIDGET_DEFAULT = "android.appwidget.provider";
    private static final String TAG = "GalleryWidgetUtils";

    /**
     * Cached digits from getProductModelStr; an empty value is looked up again on the next
     * compareWithCurrentProduct call.
     */
    private static String mCurrentProductModel;
    private static int[] LAYOUT_IDS = {GalleryAppWidget.LAYOUT_ID,
        GalleryAppWidget2x3.LAYOUT_ID,
        GalleryAppWidget3x2.LAYOUT_ID};

    private static int WIDGET_ID = R.id.image_switcher_1;
    public static String DESKTOP_TYPE = "current_desktop_type";
    public static String DESKTOP_LAYOUT = "current_desktop_layout";
    public static String DESKTOP_ICON_SIZE = "deform_icons_size_explore";

    private static String mProductName;

    public static void updateRemoteView(Context context) {
        LogUtil.d(TAG, "updateRemoteView from application");
        for (int i = 0; i < PROVIDER_CLS.length; i++) {
            updateRemoteView(context, PROVIDER_CLS[i], LAYOUT_IDS[i]);
        }
    }

    private static void updateRemoteView(Context context, String widgetClass, int layoutId) {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        // Only widgets of this package's given provider class are returned; when none is placed,
        // nothing is updated.
        int[] ids = widgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(),
            widgetClass));
        if (ids != null && ids.length > 0) {
            updateRemoteView(context, widgetManager, ids, layoutId);
        }
    }

    public static void updateRemoteView(Context context, AppWidgetManager appWidgetManager,
        int[] appWidgetIds, int layoutId) {
        for (int id : appWidgetIds) {
            // Each id gets its own RemoteViews because the bundle carries that widget's id and its
            // cover, read from DataManager under the per-widget key
            // WidgetConstant.getCoverKey(id).
            RemoteViews rv = new RemoteViews(context.getPackageName(), layoutId);
            Bundle bundle = new Bundle();
            bundle.putInt(WidgetConstant.WIDGET_DATA_ID, id);
            String coverId = DataManager.getWidgetParam(context, WidgetConstant.getCoverKey(id));
            bundle.putString(WidgetConstant.WIDGET_DATA_COVER_PATH, coverId);
            rv.setBundle(WIDGET_ID, "setParams", bundle);
            appWidgetManager.updateAppWidget(id, rv);

            LogUtil.d(TAG, "onUpdate id = " + id);
        }
    }

    public static void updateRemoteView(Context context, int id, int type, String coverId) {
        // type indexes LAYOUT_IDS: 0 is the GalleryAppWidget layout, 1 the 2x3 and 2 the 3x2, and
        // any other value returns without updating. Unlike the batch update, coverId comes from
        // the caller.
        if (type < 0 || type >= LAYOUT_IDS.length) {
            return;
        }
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        RemoteViews rv = new RemoteViews(context.getPackageName(), LAYOUT_IDS[type]);
        Bundle bundle = new Bundle();
        bundle.putInt(WidgetConstant.WIDGET_DATA_ID, id);
        bundle.putString(WidgetConstant.WIDGET_DATA_COVER_PATH, coverId);
        rv.setBundle(WIDGET_ID, "setParams", bundle);
        appWidgetManager.updateAppWidget(id, rv);

        LogUtil.d(TAG, "updateRemoteView id = " + id + " type = " + type);
    }

    public static void updateSampleReady(Context context) {
        for (String packageName : WidgetConstant.DB_SAFE_PACKAGES) {
            // A new intent is built per package, because setPackage limits each broadcast to one
            // receiving package.
            Intent intent = new Intent(WidgetConstant.WIDGET_REFRESH);
            intent.putExtra(WidgetConstant.WIDGET_SAMPLE_READY, true);
            intent.setPackage(packageName);
            context.sendBroadcast(intent);
        }
    }

    public static boolean isDesktopA(Context context) {
        // These settings reads fall back to their defaults when the key is absent, so on an unset
        // system isDesktopA, isLayout4_6 and isDesktopBigIcon all return true.
        return Settings.System.getInt(context.getContentResolver(), DESKTOP_TYPE, 0) == 0;
    }

    public static boolean isLayout4_6(Context context) {
        return Settings.System.getInt(context.getContentResolver(), DESKTOP_LAYOUT, 1) == 1;
    }

    public static boolean isDesktopBigIcon(Context context) {
        return Settings.System.getInt(context.getContentResolver(), DESKTOP_ICON_SIZE, 1) == 1;
    }

    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public static PointF convertStr2Point(String str) {
        // Returns the centre of one box as fractions, or (0.5, 0.5) when the string is empty, has
        // other than four parts, or holds a non-integer. The midpoint is truncated in integer
        // arithmetic before the division by FACT: "100,200,301,400" gives x = 401 / 2 = 200, so
        // 0.2, and y = 0.3.
        PointF pointF = new PointF(0.5f, 0.5f);
        if (!TextUtils.isEmpty(str)) {
            String[] point = str.split(",");
            if (point.length == 4) {
                try {
                    int left = Integer.valueOf(point[0]);
                    int top = Integer.valueOf(point[1]);
                    int right = Integer.valueOf(point[2]);
                    int bottom = Integer.valueOf(point[3]);
                    pointF.x = (left + right) / 2 / FACT;
                    pointF.y = (top + bottom) / 2 / FACT;
                } catch (NumberFormatException e) {
                    LogUtil.e(TAG, "convertStr2Rect e= " + e);
                }
            }
        }
        return pointF;
    }

    public static RectF convertStr2Rect(String str) {
        // Each valid entry overwrites rectF, so the last one wins: "0,0,500,500:100,100,900,900"
        // yields (0.1, 0.1, 0.9, 0.9). If no entry is valid, (0, 0, 1, 1) is returned.
        RectF rectF = new RectF(0, 0, 1, 1);
        if (!TextUtils.isEmpty(str)) {
            String[] array = str.split(":");
            for (String item : array) {
                String[] coords = item.split(",");
                if (coords.length == 4) {
                    try {
                        int left = Integer.valueOf(coords[0]);
                        int top = Integer.valueOf(coords[1]);
                        int right = Integer.valueOf(coords[2]);
                        int bottom = Integer.valueOf(coords[3]);
                        rectF.set(left / FACT, top / FACT, right / FACT, bottom / FACT);
                    } catch (NumberFormatException e) {
                        LogUtil.e(TAG, "convertStr2Rect e= " + e);
                    }
                }
            }
        }
        return rectF;
    }

    public static RectF convertStr2Rect(String str, PointF pointF, int displayWidth,
        int displayHeight, int rotation) {
        // Keeps every valid entry in input order and skips entries with a part count other than
        // four or a non-integer part.
        List<RectF> rectFList = new ArrayList<>();
        if (!TextUtils.isEmpty(str)) {
            String[] array = str.split(":");
            for (String item : array) {
                String[] coords = item.split(",");
                if (coords.length == 4) {
                    try {
                        int left = Integer.valueOf(coords[0]);
                        int top = Integer.valueOf(coords[1]);
                        int right = Integer.valueOf(coords[2]);
                        int bottom = Integer.valueOf(coords[3]);
                        RectF rectF = new RectF(left / FACT, top / FACT, right / FACT,
                            bottom / FACT);
                        rectFList.add(rectF);
                    } catch (NumberFormatException e) {
                        LogUtil.e(TAG, "convertStr2Rect e= " + e);
                    }
                }
            }
        }

        RectF retRectF;
        if (rectFList.size() > 0) {
            // The first valid rectangle is the fallback, and it is returned unchanged when either
            // display dimension is zero or negative.
            retRectF = rectFList.get(0);
            if (displayWidth > 0 && displayHeight > 0) {
                // display sides scaled by the focus point's x and y, depending on rotation
                int xScale = rotation % 180 != 0 ? displayWidth : displayHeight;
                int yScale = rotation % 180 != 0 ? displayHeight : displayWidth;
                float realDisplayRatio;
                if (rotation % 180 != 0) {
                    // Each ratio is min/max of the two scaled sides, so it is at most 1, and 1
                    // means the scaled proportions match. At rotation 0 on a 1080x2400 display
                    // with point (0.5, 0.5), a rectangle 1 wide and 0.5 high gives 0.5*0.5*2400 =
                    // 600 against 1*0.5*1080 = 540, so the ratio is 0.9.
                    realDisplayRatio = Math
                        .min(retRectF.height() * pointF.x * displayWidth,
                            retRectF.width() * pointF.y * displayHeight) / Math
                        .max(retRectF.height() * pointF.x * displayWidth,
                            retRectF.width() * pointF.y * displayHeight);
                } else {
                    realDisplayRatio = Math
                        .min(retRectF.height() * pointF.x * displayHeight,
                            retRectF.width() * pointF.y * displayWidth) / Math
                        .max(retRectF.height() * pointF.x * displayHeight,
                            retRectF.width() * pointF.y * displayWidth);
                }
                // Keeps the rectangle whose ratio is nearest 1, and the earlier one on a tie. In
                // the example above, a rectangle 0.5 wide and 1 high scores 270/1200 = 0.225 and
                // loses to 0.9.
                for (int i = 1; i < rectFList.size(); i++) {
                    RectF srr = rectFList.get(i);
                    float ratio = Math.min(
                        srr.height() * pointF.x * xScale,
                        srr.width() * pointF.y * yScale) / Math
                        .max(srr.height() * pointF.x * xScale,
                            srr.width() * pointF.y * yScale);
                    if (realDisplayRatio < ratio) {
                        realDisplayRatio = ratio;
                        retRectF = srr;
                    }
                }
            }
        } else {
            retRectF = new RectF(0, 0, 1, 1);
        }
        return retRectF;
    }

    public static void updateXML(Context context) {
        // Does nothing unless BuildInPicturesTask.sSupportSwitch is set; then sBMW chooses which
        // meta-data name is passed to updateAppWidgetProviderInfo for every provider.
        if (!BuildInPicturesTask.sSupportSwitch) {
            return;
        }
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // The try wraps the whole loop, so an exception on one provider leaves the later providers
        // unchanged.
        try {
            for (int i = 0, count = PROVIDER_CLS.length; i < count; i++) {
                ComponentName provider = new ComponentName(context.getPackageName(),
                    PROVIDER_CLS[i]);
                if (BuildInPicturesTask.sBMW) {
                    appWidgetManager.updateAppWidgetProviderInfo(provider, WIDGET_GALLERY);
                    LogUtil.d(TAG, "updateXML BMW i" + i + " count = " + count);
                } else {
                    appWidgetManager.updateAppWidgetProviderInfo(provider, WIDGET_DEFAULT);
                    LogUtil.d(TAG, "updateXML NORMAL i" + i + " count = " + count);
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "updateXML error e= " + e);
        }
    }

    /**
     * 比较当前产品与另一产品号的项目号
     *
     * @param project 要进行比较的产品号
     * @return 负数, 0, 正数 分别表示 当前项目要比作比较项目小，相等和大；任一为空时返回 -1
     */
    public static int compareWithCurrentProduct(String project) {
        if (TextUtils.isEmpty(mCurrentProductModel)) {
            mCurrentProductModel = getProductModelStr();
        }
        LogUtil.d(TAG, "compareWithCurrentProduct "
            + "mCurrentProductModel:" + mCurrentProductModel
            + ",compareProject:" + project);
        int compareResult = -1;
        if (!TextUtils.isEmpty(project) && !TextUtils.isEmpty(mCurrentProductModel)) {
            // Compares by characters ignoring case, not by numeric value; for equal-length digit
            // strings the two orders agree, so model 1730 against 1707 gives a positive result.
            compareResult = mCurrentProductModel.compareToIgnoreCase(project);
            LogUtil.d(TAG, "compareWithCurrentProduct compareResult:" + compareResult);
        }

        return compareResult;
    }

    /**
     * 获取当前产品的项目号，比如PD1730
     *
     * @return 返回产品号，如1730，1707
     */
    public static String getProductModelStr() {
        String projectName = getProductName();
        LogUtil.d(TAG, "getProductModel: project = " + projectName);
        String model = "";
        // Names shorter than six characters give "". Otherwise the model is the digits right after
        // the first 'D': for "PD1707B", start is 2 and the scan stops at the 'B', giving "1707". A
        // name with no 'D', such as "unknown", returns "".
        if (projectName != null && !projectName.isEmpty() && projectName.length() >= 6) {
            int start = projectName.indexOf("D");
            if (start == -1) {
                return model;
            }
            start++;
            int end = start;
            int length = projectName.length();
            while (end < length && Character.isDigit(projectName.charAt(end))) {
                end++;
            }
            try {
                model = projectName.substring(start, end);
            } catch (Exception e) {
                LogUtil.e(TAG, "getProductModel: e= " + e);
            }
            LogUtil.d(TAG, "getProductModel: model= " + model);
        }
        return model;
    }

    public static String getProductName() {
        if (TextUtils.isEmpty(mProductName)) {
            // Reads the first system property through ReflectWrapper with the default "unknown",
            // then tries the second property only if the first yields "unknown". The result is
            // cached even when it is "unknown", and only an empty or null result is looked up
            // again.
            mProductName = (String) ReflectWrapper
                .getStaticValue("android.os.SystemProperties", "get", "ro.vivo.product.model",
                    "unknown");
            if ("unknown".equals(mProductName)) {
                mProductName = (String) ReflectWrapper
                    .getStaticValue("android.os.SystemProperties", "get",
                        "ro.product.model.bbk", "unknown");
            }
        }
        return mProductName;
    }

    public static boolean isAutoSwitchDefaultOpen(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo info = packageManager
                .getApplicationInfo(WidgetConstant.GALLERY_PKG_NAME, PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                boolean supportFunction = info.metaData
                    .getBoolean("widget_take_turns_time_show", false);
                LogUtil.d(TAG, "supportFunction:" + supportFunction);
                // This is reached only when the gallery package exists and has meta-data.
                // compareWithCurrentProduct runs before the flag is tested, so the model is read
                // and cached even when the flag is false.
                return compareWithCurrentProduct(WidgetConfig.AUTO_SWITCH_PROJECT) >= 0 && supportFunction;
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e(TAG, "isTakeTurnsTimeShow e = " + e);
        }
        return false;
    }


    /**
     * Scale for the rectangle strings: integer coordinates are divided by 1000, so 500 becomes 0.5
     * in the same units as the (0, 0, 1, 1) defaults.
     */
    private static final float FACT = 1000.0f;
}
