/*
 * Holds one widget picture as plain public fields: its file path, size, rotation, type, crop
 * rectangle and display text such as year and date.
 */
package com.vivo.widget.gallery.desktop;

import android.graphics.RectF;

public class ItemData {

    public int imageID;
    public int rotation;
    public boolean isDefine;
    public boolean isDefault;
    public String year;
    public String date;
    public String description;
    public RectF rectF;
    public String filePath;
    public int width;
    public int height;
    public int picType;


}
