/*
 * Shared touch listener that reports every touch as handled, so the view it is set on swallows all
 * touches.
 */
package io.landaria.player.Fragments;

import android.view.MotionEvent;
import android.view.View;

final class ConsumingTouchListener implements View.OnTouchListener {

    public static final ConsumingTouchListener INSTANCE = new ConsumingTouchListener();

    private ConsumingTouchListener() {
    }

    public final boolean onTouch(View view, MotionEvent motionEvent) {
        return true;
    }

}
