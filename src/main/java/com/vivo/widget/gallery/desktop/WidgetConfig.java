/*
 * Holds a single shared string constant that the widget code compares against.
 */
package com.vivo.widget.gallery.desktop;

public class WidgetConfig {

    public static final String AUTO_SWITCH_PROJECT = "2250";

}
