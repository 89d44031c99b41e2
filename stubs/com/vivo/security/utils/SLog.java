package com.vivo.security.utils;

import android.util.Log;

/**
 * Stand-in for the vivo security SDK's log, which no reachable registry serves. It hands on to
 * android.util.Log.
 */
public final class SLog {
    private SLog() {}

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
