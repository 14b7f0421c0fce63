package io.landaria.player;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;

import io.landaria.player.Helpers.AppLogger;

public final class AppUtils {

    /**
     * Returns null when building or configuring the dialog throws. The error is logged, so callers
     * must handle null.
     */
    public static final c.d.a.a_2 createColorPicker(Activity activity) {
        c.d.a.a_2 colorPickerDialog;
        try {
            colorPickerDialog = new c.d.a.a_2(activity);
            colorPickerDialog.b(true);
            colorPickerDialog.a(false);
            colorPickerDialog.a(Color.BLACK);
        } catch (Throwable e) {
            AppLogger.INSTANCE.error(e);
            colorPickerDialog = null;
        }
        return colorPickerDialog;
    }

    public static final boolean hasWriteStoragePermission(Context context) {
        // True only when the check result equals PERMISSION_GRANTED.
        return b.g.h.a_2.a(context, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
    }
}
