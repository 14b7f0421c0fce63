/*
 * Abstract ad presenter with show, hide and isShowing, plus a static helper that mimics a default
 * argument for show.
 */
package io.landaria.player.Helpers.ad;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public abstract class AdPresenter {

    public abstract void show(Function0<Unit> onClosed);

    public abstract void hide();

    public abstract boolean isShowing();

    /**
     * Bit 1 of mask means onClosed was omitted, so null is passed instead; a non-null arguments
     * value throws UnsupportedOperationException.
     */
    public static void show(final AdPresenter adPresenter, Function0 function, int mask, Object arguments) {
        if (arguments != null)
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: show");
        if ((mask & 1) != 0)
            function = null;
        adPresenter.show(function);
    }

}
