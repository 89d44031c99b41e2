/*
 * Base widget provider that pushes its layout id to GalleryWidgetUtils on every update and stores
 * per-widget state through DataManager. A color-change broadcast is forwarded to each package in
 * WidgetConstant.DB_SAFE_PACKAGES. The new color is then saved, so a repeat with the same value
 * sends nothing. Deleting widgets marks each id as deleted at once, and their stored data is
 * cleared one second later.
 */
package com.vivo.widget.gallery;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.vivo.widget.gallery.desktop.WidgetConstant;
import com.vivo.widget.gallery.utils.LogUtil;
import com.vivo.widget.gallery.utils.Utils;

public abstract class BaseGalleryWidgetProvider extends AppWidgetProvider {

    /**
     * Uses the runtime subclass's simple name, so each concrete widget logs under its own tag.
     */
    public String TAG = getClass().getSimpleName();
    /**
     * Layout resource handed to GalleryWidgetUtils.updateRemoteView on every update.
     */
    protected int mLayoutId;

    public BaseGalleryWidgetProvider(int layoutId) {
        mLayoutId = layoutId;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            LogUtil.d(TAG, "onReceive action = " + intent.getAction());
            if (WidgetConstant.ACTION_WIDGET_COLOR_CHANGED.equals(intent.getAction())) {
                String colorFlag = intent.getStringExtra("color_whole");
                LogUtil.d(TAG, "colorFlag = " + colorFlag);
                // A missing stored color reads as "", so the first non-empty color always triggers
                // the broadcasts.
                if (!TextUtils.isEmpty(colorFlag) && !colorFlag.equals(DataManager.getWidgetParam(context, WidgetConstant.TYPE_APP_NAME_COLOR))) {
                    for (String pkg : WidgetConstant.DB_SAFE_PACKAGES) {
                        Intent intentIn = new Intent(WidgetConstant.WIDGET_REFRESH);
                        intentIn.putExtra(WidgetConstant.WIDGET_DATA_COLOR, colorFlag);
                        intentIn.setPackage(pkg);
                        context.sendBroadcast(intentIn);
                    }

                    // The color is saved only after every package has been notified. The
                    // comparison above relies on this stored value.
                    DataManager.setWidgetParam(context, WidgetConstant.TYPE_APP_NAME_COLOR, colorFlag);
                }
            }
        }

        // The superclass dispatches the standard widget actions to the callbacks below, so it must
        // run for the color action as well.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        LogUtil.d(TAG, "onUpdate appWidgetIds=" + Utils.intArray2String(appWidgetIds));
        GalleryWidgetUtils.updateRemoteView(context, appWidgetManager, appWidgetIds, mLayoutId);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        LogUtil.d(TAG, "onAppWidgetOptionsChanged appWidgetId=" + appWidgetId);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        LogUtil.d(TAG, "onDeleted appWidgetIds=" + Utils.intArray2String(appWidgetIds));
        for (int appWidgetId : appWidgetIds) {
            // This marker key is one of the keys that deleteSharedPref later removes, so it lasts
            // only until the delayed cleanup runs.
            DataManager.setWidgetParam(context, WidgetConstant.getDelWidgetKey(appWidgetId), "delete");
        }
        // The Handler binds to the calling thread's Looper. Preferences and database rows for
        // these ids are removed 1000 ms after the delete marker is written.
        new Handler().postDelayed(() -> DataManager.deleteWidgetID(context, appWidgetIds), 1000);
    }

    @Override
    public void onEnabled(Context context) {
        LogUtil.d(TAG, "onEnabled");
    }

    @Override
    public void onDisabled(Context context) {
        LogUtil.d(TAG, "onDisabled");

    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        LogUtil.d(TAG, "onRestored oldWidgetIds=" + Utils.intArray2String(oldWidgetIds)
                + "->newWidgetIds=" + Utils.intArray2String(newWidgetIds));
    }

}
