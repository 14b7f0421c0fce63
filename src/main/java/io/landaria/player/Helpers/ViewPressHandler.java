package io.landaria.player.Helpers;

import android.view.MotionEvent;
import android.view.View;

/**
 * Reports when a touch on the view starts (pressed) and when it ends or is cancelled (released).
 */
public abstract class ViewPressHandler extends TouchConsumer {

    protected abstract void onPressedChanged(View view, boolean pressed);

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onPressedChanged(view, true);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                onPressedChanged(view, false);
                break;
        }
        return super.onTouch(view, event);
    }
}
