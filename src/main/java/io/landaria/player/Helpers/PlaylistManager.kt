/*
 * Turns playlist database work into Observables built from Callables, so nothing reaches
 * playlistDB until subscription. getPlaylistCount is the exception and queries directly.
 */
package io.landaria.player.Helpers

import io.reactivex.Observable
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Datas.states.AbsState
import io.landaria.player.Fragments.local.PlaylistFragment

typealias PlaylistResultCallback = (AbsState<*>) -> Unit

class PlaylistManager : CreatePlaylistHelper() {
    fun checkPlaylistExists(name: String) = Observable.fromCallable(PlaylistExistsCallable(name))

    fun createPlaylist(name: String, audios: List<AbsAudio>): Observable<AbsState<*>> {
        // This check runs when createPlaylist is called, not on subscription, so the exception
        // goes straight to the caller.
        if (PlaylistFragment.isTaskRunning) {
            throw IllegalArgumentException("Scan is running")
        }

        return Observable.fromCallable(CreatePlaylistCallable(name, audios))
    }

    fun getPlaylistCount() = playlistDB.countPlaylists()
}
