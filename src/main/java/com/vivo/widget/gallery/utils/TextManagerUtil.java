/*
 * Turns a memory album's type code, a sub-type number and a person or subject name into a
 * localized title from the app resources, and tells whether a title is one of two particular
 * resource strings. Both methods read text through the given Context, so results follow the device
 * locale. getType compares against the same resources that getTypeName returns for codes "12" and
 * "13".
 */
package com.vivo.widget.gallery.utils;

import android.content.Context;
import android.text.TextUtils;

import com.vivo.widget.gallery.R;

public class TextManagerUtil {
    /**
     * Returns "" for any code not listed. memoryType must not be null, because a switch on a null
     * String throws NullPointerException. For codes "0" and "8", type 1 and type 2 each pick their
     * own string, and every other type value falls through to the last string. For example, code
     * "8" with type 2 formats subjectName into memory_goodbye_which.
     */
    public static String getTypeName(Context context, int type, String memoryType, String peopleName, String subjectName) {
        switch (memoryType) {
            case "0":
                if (type == 1) {
                    return context.getResources().getString(R.string.memory_album_type_year);
                }
                if (type == 2) {
                    return String.format(context.getResources().getString(R.string.memory_lookback), peopleName);
                }
                return String.format(context.getResources().getString(R.string.memory_goodbye), peopleName);
            case "8":
                if (type == 1) {
                    return String.format(context.getResources().getString(R.string.memory_month_which), subjectName);
                }
                if (type == 2) {
                    return String.format(context.getResources().getString(R.string.memory_goodbye_which), subjectName);
                }
                return String.format(context.getResources().getString(R.string.memory_beautiful_which), subjectName);
            case "12":
                return context.getResources().getString(R.string.memory_flowers);
            case "13":
                return context.getResources().getString(R.string.memory_scence);
            case "16":
                if (type == 1) {
                    return context.getResources().getString(R.string.memory_old_days_sec);
                }
                return context.getResources().getString(R.string.memory_old_days);
            case "17":
                return context.getResources().getString(R.string.memory_album_type_newyear);
            case "18":
                return context.getResources().getString(R.string.memory_album_type_valentines);
            case "19":
                return context.getResources().getString(R.string.memory_album_type_mayday);
            case "20":
                return context.getResources().getString(R.string.memory_album_type_nationalday);
            case "22":
                return context.getResources().getString(R.string.memory_album_type_springfestival);
            case "24":
                return context.getResources().getString(R.string.memory_album_type_dragonboatfestival);
            case "25":
                return context.getResources().getString(R.string.memory_album_type_midautumnday);
            case "27":
                return context.getResources().getString(R.string.memory_album_type_lanternfestival);
            case "10001":
                return context.getResources().getString(R.string.gallery_select);
            default:
                return "";
        }
    }

    /**
     * True only when type equals, character for character, the current resource text of
     * memory_flowers or memory_scence. A null type gives false, since getString never returns
     * null.
     */
    public static boolean getType(Context context, String type) {
        if (TextUtils.equals(type, context.getResources().getString(R.string.memory_flowers)) || TextUtils.equals(type, context.getResources().getString(R.string.memory_scence))) {
            return true;
        }
        return false;
    }
}
