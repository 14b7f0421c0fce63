/*
 * On a theme error, Errors.toastErrorHandler shows the toast first, and then the progress dialog
 * is dismissed.
 */
package io.landaria.player

import android.app.ProgressDialog
import io.reactivex.functions.Consumer
import io.landaria.player.Utils.Errors

internal class ThemeErrorConsumer(private val progressDialog: ProgressDialog) : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        Errors.toastErrorHandler(throwable)
        progressDialog.dismiss()
    }
}
