/*
 * Declares the 2x3 gallery widget provider, which only hands its own layout to the shared base
 * provider's constructor.
 */
package com.vivo.widget.gallery;

// 系列2x3widget
public class GalleryAppWidget2x3 extends BaseGalleryWidgetProvider {

    public static final String PROVIDER_CLASS = "com.vivo.widget.gallery.GalleryAppWidget2x3";
    public static final int LAYOUT_ID = R.layout.activity_main_widget_2x3;

    public GalleryAppWidget2x3() {
        super(LAYOUT_ID);
    }
}
