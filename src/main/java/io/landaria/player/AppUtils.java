/*
 * Two static helpers: one builds a status bar tint manager for an activity, and the other reports
 * whether write access to external storage has been granted.
 */
package io.landaria.player;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;

import io.landaria.player.Helpers.AppLogger;

public final class AppUtils {

    public static final com.readystatesoftware.systembartint.SystemBarTintManager createColorPicker(Activity activity) {
        com.readystatesoftware.systembartint.SystemBarTintManager colorPickerDialog;
        // Any Throwable while creating or configuring the manager is logged and turns into a null
        // result, so callers must check for null.
        try {
            colorPickerDialog = new com.readystatesoftware.systembartint.SystemBarTintManager(activity);
            colorPickerDialog.setStatusBarTintEnabled(true);
            // Only the status bar is tinted, in black; the navigation bar is left untouched.
            colorPickerDialog.setNavigationBarTintEnabled(false);
            colorPickerDialog.setTintColor(Color.BLACK);
        } catch (Throwable e) {
            AppLogger.INSTANCE.error(e);
            colorPickerDialog = null;
        }
        return colorPickerDialog;
    }

    public static final boolean hasWriteStoragePermission(Context context) {
        return androidx.core.content.ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
    }
}
