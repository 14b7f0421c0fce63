/*
 * Builds a new playlist when called: the id returned by playlistDB.createPlaylist is used to store
 * the tracks, mark the playlist recent, and fill the path of the returned LocalState.
 */
package io.landaria.player.Helpers

import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Datas.main.LocalAudio
import io.landaria.player.Datas.states.LocalState
import io.landaria.player.menu.AppSettings
import java.util.concurrent.Callable

class CreatePlaylistCallable(private val name: String,
                             private val list: List<AbsAudio>): Callable<LocalState> {
    override fun call(): LocalState {
        val id = playlistDB.createPlaylist(name)
        playlistDB.replacePlaylistTracks(list as List<LocalAudio>, id, checkForExists = false)
        playlistDB.updateRecentlyPlaylist(id)
        return LocalState(AppSettings.ALL_PLAYLISTS_ID, name, path = id.toString())

    }

}
