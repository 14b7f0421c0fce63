/*
 * A shared RxJava Consumer that hands every error it receives to CrashReporter.ignore.
 */
package io.landaria.player

import io.reactivex.functions.Consumer
import io.landaria.player.Utils.CrashReporter

internal object ErrorLogger : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        CrashReporter.ignore(t)
    }
}
