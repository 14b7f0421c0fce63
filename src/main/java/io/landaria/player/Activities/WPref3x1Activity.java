/*
 * Widget settings screen for the 3x1 widget; it differs from the base only in the widget name it
 * reports.
 */
package io.landaria.player.Activities;

import io.landaria.player.Widgets.Widget3x1;

public class WPref3x1Activity extends WidgetPrefActivity {
    @Override
    public String getWidgetName() {
        return Widget3x1.Companion.getWidgetName();
    }
}
