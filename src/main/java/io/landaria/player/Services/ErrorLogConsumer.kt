/*
 * Rx error consumer that passes every throwable to CrashReporter.ignore and does not rethrow it.
 */
package io.landaria.player.Services

import io.reactivex.functions.Consumer
import io.landaria.player.Utils.CrashReporter

internal object ErrorLogConsumer : Consumer<Throwable> {
    override fun accept(it: Throwable) {
        CrashReporter.ignore(it)
    }

}
