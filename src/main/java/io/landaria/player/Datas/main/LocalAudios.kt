/*
 * Track list for local tracks held in an AudioList. Copies share this list's LocalState. Entries
 * are built directly from each track's stored url. When a playlist changes, the list reloads its
 * tracks from the playlist database if its state matches that playlist.
 */
package io.landaria.player.Datas.main

import io.landaria.player.Datas.RxSourceWrapper
import io.landaria.player.Datas.local.CoverEntry
import io.landaria.player.Datas.states.LocalState
import io.landaria.player.Fragments.BaseFragment
import io.landaria.player.Helpers.actioncontroller.SingleActionListController
import io.landaria.player.Helpers.actioncontroller.SingleActionLocalListController
import io.landaria.player.Helpers.getPlaylistDB2
import io.landaria.player.Services.PlayingService
import io.landaria.player.menu.AppSettings
import io.landaria.player.menu.AudioList

class LocalAudios(
        state: LocalState,
        listAudios: List<LocalAudio>) : AudioList<LocalAudio>(state, listAudios.toMutableList()), Cloneable {

    override fun createWith(listAudios: List<LocalAudio>) =
            LocalAudios(state as LocalState, listAudios)

    override fun createActionController(fragment: BaseFragment, showArtist: Boolean): SingleActionListController<*> {
        return SingleActionLocalListController(fragment, this, showArtist)
    }

    /**
     * dataSavingMode and correctLocalFile are ignored. The entry is wrapped as an immediate value.
     */
    override fun getUrlData(position: Int, dataSavingMode: Boolean, correctLocalFile: Boolean): RxSourceWrapper<AudioEntry<*>> {
        val audio = items[position]
        val entry = AudioEntry(audio.url, audio)
        return RxSourceWrapper.of(entry)
    }

    fun onPlaylistChanged(entry: CoverEntry) {
        // This reloads only when the state equals an all-playlists LocalState for this entry's
        // path and row id.
        if (this.state == LocalState(AppSettings.ALL_PLAYLISTS_ID, entry.path, path = entry.rowId.toString())) {
            this.items = getPlaylistDB2().getPlaylistTracks(entry.rowId)
            if (PlayingService.audios === this) {
                // After the reload, positions may differ, so the playing index is found again in
                // the new items.
                PlayingService.index = PlayingService.findAudioPosition(this)
            }
            notifyChanged()
        }
    }

    /**
     * This calls AudioList's clone explicitly and narrows the result to LocalAudios.
     */
    public override fun clone() = super<AudioList>.clone() as LocalAudios

    override val source: LocalAudios get() {
        return this
    }
}
