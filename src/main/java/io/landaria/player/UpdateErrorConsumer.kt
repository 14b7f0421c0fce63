/*
 * Handles errors from checkUpdates: every failure is logged, and it is also reported through
 * Errors when reportErrors (checkUpdates' silently flag) is set.
 */
package io.landaria.player

import io.reactivex.functions.Consumer
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Utils.Errors

internal class UpdateErrorConsumer(private val reportErrors: Boolean) : Consumer<Throwable> {

    override fun accept(t: Throwable) {
        if (reportErrors) {
            Errors.reportError(t)
        }

        AppLogger.error(t)
    }
}
