/*
 * Widget settings screen for the 3x3 widget: it reports its widget name and, after the base builds
 * the background controls, hides the cover check while keeping its layout space.
 */
package io.landaria.player.Activities;

import android.view.View;

import io.landaria.player.Widgets.Widget3x3;

public class WPref3x3Activity extends WidgetPrefActivity {
    @Override
    public String getWidgetName() {
        return Widget3x3.Companion.getWidgetName();
    }

    @Override
    protected void initBackgroundControls(View mainView) {
        super.initBackgroundControls(mainView);

        this.getCoverCheck().setVisibility(View.INVISIBLE);
    }

}
