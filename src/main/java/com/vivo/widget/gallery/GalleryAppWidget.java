/*
 * Concrete widget provider that binds the base provider's behavior to its own layout resource.
 */
package com.vivo.widget.gallery;

public class GalleryAppWidget extends BaseGalleryWidgetProvider {

    public static final String PROVIDER_CLASS = "com.vivo.widget.gallery.GalleryAppWidget";
    public static final int LAYOUT_ID = R.layout.activity_main_widget;

    public GalleryAppWidget() {
        super(LAYOUT_ID);
    }

}
