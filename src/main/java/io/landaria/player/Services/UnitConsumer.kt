/*
 * Rx success consumer for Unit streams that does nothing with values.
 */
package io.landaria.player.Services

import io.reactivex.functions.Consumer

internal object UnitConsumer: Consumer<Unit> {
    override fun accept(value: Unit) = Unit
}
