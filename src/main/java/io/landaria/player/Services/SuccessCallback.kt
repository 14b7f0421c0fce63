/*
 * Rx success consumer that discards the emitted PlayingState and only runs the callback.
 */
package io.landaria.player.Services

import io.reactivex.functions.Consumer
import io.landaria.player.Datas.states.PlayingState

internal class SuccessCallback(private val callback: () -> Unit) : Consumer<PlayingState> {
    override fun accept(t: PlayingState) = callback()

}
