/*
 * Declares the 3x2 gallery widget provider, which only hands its own layout to the shared base
 * provider's constructor.
 */
package com.vivo.widget.gallery;

// 系列3x2widget
public class GalleryAppWidget3x2 extends BaseGalleryWidgetProvider {

    public static final String PROVIDER_CLASS = "com.vivo.widget.gallery.GalleryAppWidget3x2";
    public static final int LAYOUT_ID = R.layout.activity_main_widget_3x2;

    public GalleryAppWidget3x2() {
        super(LAYOUT_ID);
    }
}
