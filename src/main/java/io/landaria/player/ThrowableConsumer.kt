/*
 * Reports each Throwable through CrashReporter.ignore; one shared instance serves as RxJava's
 * global error handler.
 */
package io.landaria.player

import io.reactivex.functions.Consumer
import io.landaria.player.Utils.CrashReporter

internal class ThrowableConsumer<T> : Consumer<Throwable> {

    override fun accept(throwable: Throwable) {
        CrashReporter.ignore(throwable)
    }

    companion object {
        val instance: ThrowableConsumer<*> = ThrowableConsumer<Any>()
    }
}
