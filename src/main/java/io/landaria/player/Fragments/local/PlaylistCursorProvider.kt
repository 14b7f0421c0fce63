/*
 * Supplies the playlist cursor for the fragment's current filter, using an empty filter when none
 * is set.
 */
package io.landaria.player.Fragments.local

import android.database.Cursor
import io.landaria.player.Datas.local.PlaylistData
import io.landaria.player.Datas.states.LocalState

internal class PlaylistCursorProvider(private val fragment: PlaylistFragment) : () -> Cursor {

    override fun invoke(): Cursor {
        val filter = (fragment.state as LocalState).filter
        return PlaylistData.queryPlaylists(filter ?: "", 0)
    }

}
