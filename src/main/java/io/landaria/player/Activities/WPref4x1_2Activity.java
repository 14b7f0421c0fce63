/*
 * Widget settings screen for the 4x1_2 widget; it differs from the base only in the widget name it
 * reports.
 */
package io.landaria.player.Activities;

import io.landaria.player.Widgets.Widget4x1_2;

public class WPref4x1_2Activity extends WidgetPrefActivity {
    @Override
    public String getWidgetName() {
        return Widget4x1_2.Companion.getWidgetName();
    }
}
