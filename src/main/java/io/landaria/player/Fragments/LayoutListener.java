/*
 * One-shot global layout listener. On the first layout pass it unregisters itself, then registers
 * the view as the sliding layout's scrollable view with the anchor and offset.
 */
package io.landaria.player.Fragments;

import android.view.View;
import android.view.ViewTreeObserver;

import io.landaria.player.MainActivity;

public final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    final MainActivity activity;
    final int offset;
    final View anchor;
    final View view;

    LayoutListener(View view, MainActivity activity, View anchor, int offset) {
        this.view = view;
        this.activity = activity;
        this.anchor = anchor;
        this.offset = offset;
    }

    @Override
    public void onGlobalLayout() {
        // Removing itself first keeps this setup from running again on every later layout.
        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        activity.getSlidingLayout().setScrollableView(view, true, anchor, offset);
    }

}
