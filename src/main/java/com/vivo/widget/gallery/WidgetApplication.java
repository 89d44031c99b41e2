/*
 * Runs three startup steps in order when the process is created: an XML update, a check of
 * built-in picture status, and then a refresh of all widget remote views; configuration changes
 * are only logged.
 */
package com.vivo.widget.gallery;

import android.app.Application;
import android.content.res.Configuration;

import com.vivo.widget.gallery.utils.LogUtil;

public class WidgetApplication extends Application {

    private static final String TAG = "WidgetApplication";

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.d(TAG, "onCreate");
        GalleryWidgetUtils.updateXML(this);
        BuildInPicturesTask.checkBuildInPicturesStatus(this);
        GalleryWidgetUtils.updateRemoteView(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LogUtil.d(TAG, "onConfigurationChanged");
    }
}
