/*
 * Builds the callback that runs when a playlist state is created. It saves the state, refreshes
 * the queue fragment's save-as-playlist button when that fragment exists, and notifies the
 * activity.
 */
package io.landaria.player

import io.landaria.player.Datas.args.ArgsBuilder
import io.landaria.player.Datas.states.AbsState
import io.landaria.player.Services.PlayingService
import org.greenrobot.eventbus.EventBus

internal class CreatePlaylistCallback(private val activity: MainActivity) : () -> (AbsState<*>) -> Unit {
    override fun invoke(): (AbsState<*>) -> Unit {
        return { it ->
            it.saveState(false)
            activity.queueFragment?.updateSaveAsPlaylistButton()
            activity.onPlaylistChanged()
            // The state goes on PlayingService.audios before the two EventBus events are posted,
            // so their listeners see the new state.
            PlayingService.audios.state = it
            EventBus.getDefault().post(ArgsBuilder("io.stelio.player.action.service-should-notify-shuffle"))
            EventBus.getDefault().post(ArgsBuilder(".PlaylistChanged"))
        }
    }
}
