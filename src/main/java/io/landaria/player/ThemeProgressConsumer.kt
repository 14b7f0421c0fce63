/*
 * Logs each integer progress value and shows it on the dialog. The dialog is set to determinate on
 * every update, so the first value ends the indeterminate display.
 */
package io.landaria.player

import android.app.ProgressDialog
import io.reactivex.functions.Consumer
import io.landaria.player.Helpers.AppLogger

internal class ThemeProgressConsumer(private val progressDialog: ProgressDialog) : Consumer<Int> {
    override fun accept(integer: Int) {
        AppLogger.verbose("download theme subscription it = " + integer)
        progressDialog.isIndeterminate = false
        progressDialog.progress = integer
    }
}
