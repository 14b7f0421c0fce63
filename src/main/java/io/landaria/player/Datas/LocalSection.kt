/*
 * Builds the screens of a local library section from its LocalState. The fragment property picks a
 * list fragment by state.item, createFragment opens one entry's track list, and createController
 * picks the action controller. createFragment and createController work on a clone of state with
 * the filter cleared, so the section's own state keeps its filter. Both fragment paths call
 * state2.savePreviousData2() after building.
 */
package io.landaria.player.Datas

import io.landaria.player.Datas.local.LocalListItem
import io.landaria.player.Datas.local.PlaylistData
import io.landaria.player.Datas.states.LocalState
import io.landaria.player.Fragments.BaseFragment
import io.landaria.player.Fragments.local.AlbumFragment
import io.landaria.player.Fragments.local.ArtistFragment
import io.landaria.player.Fragments.local.GenresFragment
import io.landaria.player.Fragments.local.PlaylistFragment
import io.landaria.player.Fragments.local.TracksLocalFragment
import io.landaria.player.Helpers.actioncontroller.ActionController
import io.landaria.player.Helpers.actioncontroller.SingleActionLocalController
import io.landaria.player.Helpers.actioncontroller.SingleActionPlaylistController
import io.landaria.player.menu.AppSettings

class LocalSection(title: String, private val data: ItemList, visible: Boolean, state1: LocalState, state2: LocalState) : StatefulScreen<LocalState>(title, data, visible, state1, state2) {
	override fun createFragment(pos: Int): BaseFragment {
		val savedState = state.clone().apply { filter = null}
		// The entry at pos fills the cloned state through setState before the track fragment takes
		// it; for a playlist, that sets path to its row id and sets the hidden flag.
		data[pos].setState(savedState)
		state2.savePreviousData2()
		return TracksLocalFragment().withState(savedState)
	}

	override fun createController(frag: BaseFragment): ActionController {
		val savedState = state.clone().apply { filter = null}
		return when {
			// Only the all-playlists id gets the playlist controller, which treats items as
			// PlaylistData; every other id gets the local controller over LocalListItem.
			state.item == AppSettings.ALL_PLAYLISTS_ID -> SingleActionPlaylistController(frag, savedState, (data as ItemList).items as MutableList<PlaylistData>, true)
			else -> SingleActionLocalController(frag, savedState, (data as ItemList).items as MutableList<LocalListItem>)
		}
	}

	override val fragment: BaseFragment get() {
		// Any state.item other than these four ids throws IllegalStateException; unlike
		// createFragment, the current filter is passed on here.
		val fragment: BaseFragment = when (state.item) {
			AppSettings.ALL_ALBUMS_ID -> AlbumFragment().withFilter(state.filter)
			AppSettings.ALL_ARTISTS_ID -> ArtistFragment().withFilter(state.filter)
			AppSettings.ALL_GENRES_ID -> GenresFragment().withFilter(state.filter)
			AppSettings.ALL_PLAYLISTS_ID -> PlaylistFragment().withFilter(state.filter)
			else -> throw IllegalStateException()
		}
		state2.savePreviousData2()
		return fragment
	}
}
