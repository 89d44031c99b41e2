/*
 * Hosts the gallery widget in its 3x2 size as a remotely inflatable view. It inflates the shared
 * gallery layout and hands all work to a WidgetViewManager built for the 3x2 size type. setParams
 * passes the widget id and cover path from a Bundle to the manager. The host's active, inactive
 * and shortcut-data callbacks go straight to the manager.
 */
package com.vivo.widget.gallery.desktop;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.RemotableViewMethod;
import android.view.View;
import android.widget.RemoteViews;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.vivo.common.widget.BBKAnimWidgetBase;
import com.vivo.widget.gallery.R;
import com.vivo.widget.gallery.utils.LogUtil;

/**
 * Marked so that a RemoteViews layout may inflate this class.
 */
@RemoteViews.RemoteView
public class GalleryWidgetView3x2 extends ConstraintLayout implements BBKAnimWidgetBase {

    private static final String TAG = "GalleryWidgetView";

    public GalleryWidgetView3x2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public GalleryWidgetView3x2(Context context) {
        this(context, null);
    }

    public GalleryWidgetView3x2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initView(Context context) {
        View.inflate(context, R.layout.gallery_widget, this);
        // Only the size constant differs from the other widget views; it selects the 3:2
        // width-to-height rate in WidgetConstant.
        mWidgetViewManager = new WidgetViewManager(context, WidgetConstant.WIDGET_SIZE_TYPE_3X2, this);
        LogUtil.d(TAG, "init " + this);
    }

    WidgetViewManager mWidgetViewManager;

    /**
     * Callable through RemoteViews; a missing id becomes 0 and a missing cover path becomes an
     * empty string.
     */
    @RemotableViewMethod
    public void setParams(Bundle bundle) {
        int widgetId = bundle.getInt(WidgetConstant.WIDGET_DATA_ID, 0);
        String path = bundle.getString(WidgetConstant.WIDGET_DATA_COVER_PATH, "");
        mWidgetViewManager.startBindWidgetId(widgetId, path, this);
        LogUtil.d(TAG, "setParams WidgetId = " + widgetId + " cover = " + path + " " + this);
    }

    @Override
    public void onActive(int i, int i1) {
        LogUtil.d(TAG, "onActive " + this);
        mWidgetViewManager.onWidgetActive();
    }

    @Override
    public void onInactive(int i) {
        LogUtil.d(TAG, "onInactive " + this);
        mWidgetViewManager.onWidgetInactive();
    }

    @Override
    public String getWidgetDeepShortcutsData() {
        LogUtil.d(TAG, "getWidgetDeepShortcutsData " + this);
        return mWidgetViewManager.getWidgetDeepShortcutsData();
    }
}
