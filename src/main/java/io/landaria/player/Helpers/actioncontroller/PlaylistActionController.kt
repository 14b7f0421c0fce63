package io.landaria.player.Helpers.actioncontroller

import io.landaria.player.Datas.local.LocalListItem
import io.landaria.player.Datas.states.LocalState
import io.landaria.player.Dialogs.NewPlaylistDialog
import io.landaria.player.Dialogs.SureDialog
import io.landaria.player.Fragments.BaseFragment

/**
 * Local list actions plus renaming (a name prompt for the item at pathToRename) and removal
 * (a confirmation that runs the listener createSureListener gives for its key).
 */
abstract class PlaylistActionController<DATA : LocalListItem>(
        fragment: BaseFragment,
        protected val state: LocalState,
        items: List<DATA>?
) : SingleActionLocalController<DATA>(fragment, state, items), NewPlaylistDialog.PlaylistCallback {

    var pathToRename: String? = null

    abstract fun createSureListener(key: String): (Int) -> Unit

    // type is a NewPlaylistDialog mode; a null count hides the count text
    protected fun showTags(type: Int, initTitle: String?, path: String?, count: Int?) {
        val manager = fragmentManager ?: return
        pathToRename = path
        NewPlaylistDialog.newInstance(type, initTitle, count ?: -1).also {
            it.setCallback(this)
            it.show(manager, "NewPlaylistDialog")
        }
    }

    protected fun confirm(position: Int, key: String, title: String) {
        SureDialog.showOnce(createSureListener(key), fragment, key, title, position)
    }
}
