/*
 * Registers a broadcast receiver as exported or not exported, with a null permission and a null
 * handler. When VersionUtils.from33() holds, the matching flag is read by reflection from the
 * context's class and passed to the registerReceiver overload that takes flags; otherwise the
 * older overload without flags is used.
 */
package com.vivo.widget.gallery.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;

public class BroadCastReceiverUtil {

    private static final String TAG = "ReceiverRegisterUtil";

    private static final int FLAG_EXPORTED = 2;

    public static void registerReceiverExported(Context context, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter) {
            registerReceiver(context,broadcastReceiver,intentFilter,null,null,true);
    }

    public static void registerReceiverNoExported(Context context, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter) {
        registerReceiver(context,broadcastReceiver,intentFilter,null,null,false);
    }

    /**
     * Any exception, including a failed reflection lookup, is logged and swallowed. The receiver
     * then stays unregistered and the caller is not told.
     */
    private static void registerReceiver(Context context, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter,
                                           String broadcastPermission,
                                           Handler scheduler, boolean isExported) {
        try {
            if (VersionUtils.from33()) {
                 int flag = isExported? (Integer) ReflectUtils.getStaticField(context.getClass(), "RECEIVER_EXPORTED"):
                         (Integer) ReflectUtils.getStaticField(context.getClass(), "RECEIVER_NOT_EXPORTED");
                context.registerReceiver(broadcastReceiver, intentFilter, broadcastPermission, scheduler,
                        flag);
            } else {
                context.registerReceiver(broadcastReceiver, intentFilter, broadcastPermission, scheduler);
            }
        }catch (Exception e) {
            LogUtil.e(TAG,"registerReceiver error "+e);
        }
    }


}
