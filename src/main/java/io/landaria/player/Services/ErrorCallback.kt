/*
 * Rx error consumer that ignores the throwable and runs the callback.
 */
package io.landaria.player.Services

import io.reactivex.functions.Consumer

internal class ErrorCallback(private val callback: () -> Unit) : Consumer<Throwable> {
    override fun accept(t: Throwable) = callback()
}
