package com.vivo.common.widget;

/**
 * Stand-in for the vivo launcher's widget interface, which no reachable registry serves. The
 * launcher calls these on a widget view that implements it.
 */
public interface BBKAnimWidgetBase {
    void onActive(int i, int i1);

    void onInactive(int i);

    String getWidgetDeepShortcutsData();
}
