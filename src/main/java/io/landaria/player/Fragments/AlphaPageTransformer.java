/*
 * Fades ViewPager pages by their distance from the centre. Alpha is 1 at position 0 and 1 −
 * |position| elsewhere, for example 0.25 at ±0.75 and 0 at ±1.
 */
package io.landaria.player.Fragments;

import android.view.View;

import io.landaria.player.Views.ViewPager;

final class AlphaPageTransformer implements ViewPager.PageTransformer {

    public static final AlphaPageTransformer INSTANCE = new AlphaPageTransformer();

    private AlphaPageTransformer() {
    }

    @Override
    public final void transformPage(View view, float position) {
        if (position == 0) {
            view.setAlpha(1);
        } else {
            view.setAlpha(1 - Math.abs(position));
        }
    }

}
