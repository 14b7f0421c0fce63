/*
 * Rounds a drawable's corners, using the color argument as the corner radius; when the argument is
 * zero, the drawable is returned unchanged.
 */
package io.landaria.player.Utils;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import io.landaria.player.Dialogs.ContextMenuDialog;

public final class DrawableUtils {

    public static final Drawable tintDrawable(Drawable drawable, int color, Resources res) {

        Drawable rounded = drawable;

        if (color != 0) {
            // Bitmap drawables become a RoundedBitmapDrawable over the same bitmap. Color
            // drawables are rebuilt by ContextMenuDialog.FACTORY from their color plus the
            // argument passed four times. Any other drawable becomes a transparent ColorDrawable.
            if (drawable instanceof BitmapDrawable) {
                androidx.core.graphics.drawable.RoundedBitmapDrawable roundedBitmap =
                        androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
                                .create(res, ((BitmapDrawable) drawable).getBitmap());
                rounded = roundedBitmap;
                roundedBitmap.setCornerRadius(color);
            } else if (drawable instanceof ColorDrawable) {
                rounded = ContextMenuDialog.FACTORY.createRoundedDrawable(((ColorDrawable) drawable).getColor(), color, color, color, color);
            } else {
                rounded = new ColorDrawable(0);
            }
        }

        return rounded;
    }
}
