/*
 * Rx error consumer that drops every throwable and takes no action.
 */
package io.landaria.player.Services

import io.reactivex.functions.Consumer

internal object IgnoreErrorConsumer: Consumer<Throwable> {
    override fun accept(error: Throwable) = Unit
}
