/*
 * Static helper that attaches the shared license long-press listener to any view.
 */
package io.landaria.player.menu;

import android.view.View;

public final class LicenseHelper {
    public static final void setLicenseClick(View view) {
        view.setOnLongClickListener(LicenseLongClickListener.INSTANCE);
    }
}
