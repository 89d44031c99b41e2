package aidl;

import android.graphics.Bitmap;
import android.net.Uri;

// Served by WidgetIDAllocatorService; the widget views call it for their stored state and bitmaps.
interface IWidgetIDAllocator {
    void setWidgetParam(String key, String value);

    String getWidgetParam(String key);

    void notifyCoverChange(int widgetId, int widgetType, String what, String param);

    Bitmap getFileThumbnail(in Uri fileUri, String filePath, int targetWidth, int targetHeight, int rotation);

    void updateRemoteView();
}
