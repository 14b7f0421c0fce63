package io.landaria.player.Helpers.actioncontroller

import android.view.Menu
import io.dropp.player.R
import io.reactivex.Observable
import io.landaria.player.Datas.local.PlaylistData
import io.landaria.player.Datas.states.LocalState
import io.landaria.player.Fragments.AbsListFragment
import io.landaria.player.Fragments.BaseFragment
import io.landaria.player.Helpers.getPlaylistDB2
import io.landaria.player.Utils.ThemeUtils

/**
 * Playlist rows: the local list actions, and for editable lists renaming and deleting the playlist.
 */
class SingleActionPlaylistController(
        fragment: BaseFragment,
        state: LocalState,
        items: List<PlaylistData>,
        private val editable: Boolean
) : PlaylistActionController<PlaylistData>(fragment, state, items) {

    override fun fillMenu(menu: Menu, pos: Int) {
        super.fillMenu(menu, pos)
        if (editable) {
            menu.add(0, R.id.itemEditAlbum, 20, R.string.edit_playlist)
            menu.add(0, R.id.itemDeleteFile, 21, R.string.delete)
        }
    }

    override fun handleMenuAction(item: Int, itemIndex: Int): Boolean {
        val playlist = getItems()?.getOrNull(itemIndex) ?: return false
        when (item) {
            R.id.itemEditAlbum -> showTags(2, playlist.title3, playlist.rowId.toString(), getItems()!!.size)
            R.id.itemDeleteFile -> confirm(itemIndex, DELETE_PLAYLIST_NO_ASK_KEY, ThemeUtils.getString(R.string.delete))
            else -> return super.handleMenuAction(item, itemIndex)
        }
        return true
    }

    override fun createSureListener(key: String): (Int) -> Unit = { position ->
        getItems()?.getOrNull(position)?.let {
            getPlaylistDB2().deletePlaylist(it.rowId)
            reloadList()
        }
    }

    override fun checkNameExists(name: String): Observable<Boolean> = Observable.fromCallable {
        getPlaylistDB2().playlistExists(name)
    }

    override fun onNameSubmitted(name: String) {
        getPlaylistDB2().renamePlaylist(pathToRename!!.toLong(), name)
        reloadList()
    }

    private fun reloadList() {
        (fragment as? AbsListFragment<*, *, *>)?.loadData()
    }

    companion object {
        private const val DELETE_PLAYLIST_NO_ASK_KEY = "deletePlaylistNoAsk"
    }
}
