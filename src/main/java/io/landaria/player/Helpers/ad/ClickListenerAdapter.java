/*
 * Adapts a Kotlin one-argument function to an Android click listener; the clicked view is passed
 * in and the result is discarded.
 */
package io.landaria.player.Helpers.ad;

import android.view.View;

import kotlin.jvm.functions.Function1;

final class ClickListenerAdapter implements View.OnClickListener {

    private final Function1 callback;

    ClickListenerAdapter(Function1 callback) {
        this.callback = callback;
    }

    @Override
    public final void onClick(View view) {
        this.callback.invoke(view);
    }
}
