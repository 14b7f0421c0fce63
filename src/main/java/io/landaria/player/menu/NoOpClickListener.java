/*
 * Click listener that ignores clicks, shared as one stateless instance.
 */
package io.landaria.player.menu;

import android.view.View;

final class NoOpClickListener implements View.OnClickListener {
    public static final NoOpClickListener INSTANCE = new NoOpClickListener();

    @Override
    public final void onClick(View view) {

    }
}
