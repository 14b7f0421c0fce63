/*
 * Copies a change in press state onto every view given to the constructor, whichever view
 * triggered it.
 */
package io.landaria.player.Helpers;

import android.view.View;

public final class MultiViewPressHandler extends ViewPressHandler {
    private final View[] views;

    public MultiViewPressHandler(View... views) {
        this.views = views;
    }

    @Override
    protected void onPressedChanged(View view, boolean pressed) {
        for (View target : this.views) {
            target.setPressed(pressed);
        }
    }
}
