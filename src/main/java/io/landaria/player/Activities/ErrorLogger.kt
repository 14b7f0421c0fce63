/*
 * Rx error consumer that passes each error to CrashReporter.ignore instead of rethrowing it.
 */
package io.landaria.player.Activities

import io.reactivex.functions.Consumer
import io.landaria.player.Utils.CrashReporter

internal object ErrorLogger : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        CrashReporter.ignore(t)
    }
}
