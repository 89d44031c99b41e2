/*
 * Forwards each log call to VLog at the same level, with the same message and throwable, after
 * putting TAG in front of the caller's tag, so every entry from this code shares one searchable
 * prefix.
 */
package com.vivo.widget.gallery.utils;

import vivo.util.VLog;

public final class LogUtil {
    /**
     * Prepended as is: a tag of "BitmapUtils" is logged as "GWT_BitmapUtils".
     */
    public static final String TAG = "GWT_";

    public static void v(String tag, String msg) {
        VLog.v(TAG + tag, msg);
    }

    public static void v(String tag, String msg, Throwable tr) {
        VLog.v(TAG + tag, msg, tr);
    }

    public static void d(String tag, String msg) {
        VLog.d(TAG + tag, msg);
    }

    public static void d(String tag, String msg, Throwable tr) {
        VLog.d(TAG + tag, msg, tr);
    }

    public static void i(String tag, String msg) {
        VLog.i(TAG + tag, msg);
    }

    public static void i(String tag, String msg, Throwable tr) {
        VLog.i(TAG + tag, msg, tr);
    }

    public static void w(String tag, String msg) {
        VLog.w(TAG + tag, msg);
    }

    public static void w(String tag, Throwable tr) {
        VLog.w(TAG + tag, tr);
    }

    public static void w(String tag, String msg, Throwable tr) {
        VLog.w(TAG + tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        VLog.e(TAG + tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        VLog.e(TAG + tag, msg, tr);
    }
}
