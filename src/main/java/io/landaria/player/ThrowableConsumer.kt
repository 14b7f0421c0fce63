package io.landaria.player

import io.reactivex.A.g_2
import io.landaria.player.Utils.CrashReporter

/**
 * Reports every throwable it receives and never rethrows it.
 */
internal class ThrowableConsumer<T> : g_2<Throwable> {

    override fun a(throwable: Throwable) {
        CrashReporter.ignore(throwable)
    }

    companion object {
        val instance: ThrowableConsumer<*> = ThrowableConsumer<Any>()
    }
}
