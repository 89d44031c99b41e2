/*
 * Reports whether the device's API level is at least 30 or at least 33, comparing
 * Build.VERSION.SDK_INT with the named level constants.
 */
package com.vivo.widget.gallery.utils;

import android.os.Build;

public class VersionUtils {
    public static final int ANDROID_Q_INT = 29;
    public static final int ANDROID_R_INT = 30;
    public static final int ANDROID_S_INT = 31;
    public static final int ANDROID_T_INT = 33;
    public static final int ANDROID_U_INT = 34;

    public static boolean from30() {
        return Build.VERSION.SDK_INT >= ANDROID_R_INT;
    }

    public static boolean from33() {
        return Build.VERSION.SDK_INT >= ANDROID_T_INT;
    }
}
