/*
 * Widget settings screen for the 4x2 widget; it differs from the base only in the widget name it
 * reports.
 */
package io.landaria.player.Activities;

import io.landaria.player.Widgets.Widget4x2;

public class WPref4x2Activity extends WidgetPrefActivity {
    @Override
    public String getWidgetName() {
        return Widget4x2.Companion.getWidgetName();
    }
}
