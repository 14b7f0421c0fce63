/*
 * Drives the popup action menu for one row of a local list, with every action applied to the
 * audios behind that row. For a row position, createState derives a child LocalState from the base
 * state and the row's title3, and getMainState resolves it to the LocalAudios the actions use.
 * fillMenu hides the cover and info entries when that set is empty, and handleMenuItem refuses the
 * controller's own actions while a media scan runs. The info action may first launch a folder
 * chooser, and onActivityResult then opens the tags dialog for the returned position.
 */
package io.landaria.player.Helpers.actioncontroller

import android.app.Activity
import android.content.Intent
import android.view.Menu
import android.widget.PopupMenu

import io.dropp.player.R
import io.landaria.player.Datas.TitledItem
import io.landaria.player.Datas.local.LocalListItem
import io.landaria.player.Datas.main.LocalAudios
import io.landaria.player.Datas.states.LocalState
import io.landaria.player.Dialogs.CoversDialog
import io.landaria.player.Dialogs.FoldersChooserDialog
import io.landaria.player.Dialogs.TagsDialog
import io.landaria.player.Dialogs.ToPlaylistDialog
import io.landaria.player.Fragments.BaseFragment
import io.landaria.player.Fragments.local.AbsAlbumArtistFragment
import io.landaria.player.Helpers.ActivityResultCallback
import io.landaria.player.Tasks.MediaScanner
import io.landaria.player.Utils.ToastUtils
import io.landaria.player.menu.AppSettings
import io.landaria.player.menu.ListUtils
import io.landaria.player.menu.LocalSource

/**
 * Generic over the row type so subclasses can bind any LocalListItem list while reusing the state
 * derivation and menu handling below.
 */
open class SingleActionLocalController<DATA : LocalListItem>(
    fragment: BaseFragment,
    private val state: LocalState,
    items: List<DATA>?
) : ActionController(fragment), ActivityResultCallback {
    /**
     * The JvmName overrides keep the property accessors from clashing on the JVM with the explicit
     * getItems and setItems functions further down.
     */
    @get:JvmName("currentItems") @set:JvmName("replaceItems")
    protected var items: List<DATA>? = items

    /**
     * Renamed getter for the same reason, since getLocalState is also declared as a function.
     */
    @get:JvmName("currentLocalState")
    protected val localState: LocalState get() = state

    init {
        // A tags dialog still held by the fragment manager under the tag "TagsDialog", which
        // matches TagsDialog's simple class name used in showTagsDialog, gets its callback
        // attached again. The cast assumes that tag always belongs to a TagsDialog.
        fragment.fragmentManager?.findFragmentByTag("TagsDialog")?.let {
            (it as TagsDialog).setCallback { _, _ ->
                if (fragment is AbsAlbumArtistFragment<*, *>) {
                    (fragment as AbsAlbumArtistFragment<*, *>).setAttached()
                }
            }
        }
    }

    /**
     * Null when no items are set; a position outside the list throws instead of returning null.
     */
    override fun getItem(position: Int): TitledItem? = items?.get(position)

    override fun fillMenu(menu: Menu, pos: Int) {
        super.fillMenu(menu, pos)

        val localAudios = getMainState(pos)
        // Covers both a row that yields no state and a state with no audios.
        if (localAudios?.items.isNullOrEmpty()) {
            menu.removeItem(R.id.itemCover)
            menu.removeItem(R.id.itemInfo)
        }
    }

    override fun inflateMenu(menu: PopupMenu, pos: Int) {
        super.inflateMenu(menu, pos)
        menu.inflate(R.menu.action_local)
    }

    fun setItems(items: List<DATA>) {
        this.items = items
    }

    override fun handleMenuItem(item: Int, index: Int): Boolean {
        // Base actions are handled first, so they still work during a scan.
        if (super.handleMenuItem(item, index)) return true
        if (MediaScanner.isScanning()) {
            ToastUtils.show(R.string.please_wait)
            return false
        }
        return handleMenuAction(item, index)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // The request code is shared with SingleActionLocalListController, so both kinds of
        // controller react to the same chooser result.
        if (resultCode == Activity.RESULT_OK &&
            requestCode == SingleActionLocalListController.localListActionCode
        ) {
            val folderDataResult = FoldersChooserDialog.getSdCardResult(
                data,
                fragment
            )
            folderDataResult?.let {
                // callbackInt is read back as the row position whose audios the tags dialog shows.
                showTagsDialog(it.callbackInt!!)
            }
            // Reports the result as consumed even when no folder data could be read.
            return true
        }

        return false
    }


    protected open fun handleMenuAction(item: Int, itemIndex: Int): Boolean {
        val mainState = getMainState(itemIndex) ?: return false
        when (item) {
            R.id.itemPlayAll -> {
                // An empty set leaves the click unhandled instead of starting playback.
                if (mainState.size == 0) return false
                fragment.mainActivity!!.playAudios(mainState, 0, false, true, true)
            }
            R.id.itemPlayNext -> fragment.mainActivity!!.playNext(mainState.items)
            R.id.itemPlayLater -> fragment.mainActivity!!.playLater(mainState.items)
            R.id.itemToPlaylist -> {
                // Without a fragment manager the action still counts as handled, but no dialog is
                // shown.
                fragmentManager?.let {
                    ToPlaylistDialog.newInstance(mainState.itemsCopy)
                        .show(it, "ToPlaylistDialog")
                } ?: return true
            }
            R.id.itemInfo -> {
                val path = MultipleActionLocalController.findFirstExistingPath(mainState.items.map { it.url })
                // The tags dialog opens at once when no file path exists or startFolderChooser
                // returns true; otherwise it opens later from onActivityResult.
                if (path == null ||
                    MultipleActionLocalController.startFolderChooser(
                        path,
                        SingleActionLocalListController.localListActionCode,
                        fragment,
                        itemIndex
                    )
                ) {
                    showTagsDialog(itemIndex)
                }
            }
            R.id.itemCover -> {
                CoversDialog
                    .createInstance(ArrayList(mainState.items), arrayListOf(itemIndex), false, state.isEditable())
                    .show(fragment.fragmentManager!!, CoversDialog::class.java.simpleName)
            }
            else -> return false
        }

        return true
    }

    open fun getMainState(pos: Int): LocalAudios? {
        val state = createState(pos)
        return state?.getAudios()
    }

    override fun getStateName(): String {
        return LocalSource.packageName
    }

    protected open fun createState(pos: Int): LocalState? {
        val item = items?.getOrNull(pos) ?: return null
        // Alternate "all" ids become their normal ids, so ALL_ALBUMS_ALT_ID yields ALL_ALBUMS_ID,
        // while any other value passes through unchanged.
        val item2State = when (state.item2) {
            AppSettings.ALL_GENRES_ALT_ID -> AppSettings.ALL_GENRES_ID
            AppSettings.ALL_ALBUMS_ALT_ID -> AppSettings.ALL_ALBUMS_ID
            AppSettings.ALL_GENRES_ALT_ID -> AppSettings.ALL_GENRES_ID
            AppSettings.ALL_ARTISTS_ALT_ID -> AppSettings.ALL_ARTISTS_ID
            else -> state.item2
        }
        // Every field is copied from the base state except item2 and the second argument, which
        // becomes the row's title3.
        return LocalState(
            item2State,
            item.title3,
            state.filter,
            state.previousFragmentInSearch,
            state.path,
            state.previousFilter,
            state.addValue,
            state.queueIndexes,
            state.queue,
            state.param,
            state.queueModified
        )
    }


    fun getItems() = items

    fun getLocalState() = state


    /**
     * Does nothing when the row has no state; the callback marks an album or artist fragment as
     * attached again.
     */
    protected fun showTagsDialog(index: Int) {
        getMainState(index)?.let {
            TagsDialog.newInstance(
                ListUtils.toArrayList(it.items),
                ArrayList()
            )
                .also { dialog ->
                    dialog.setCallback { _, _ ->
                        if (fragment is AbsAlbumArtistFragment<*, *>) {
                            (fragment as AbsAlbumArtistFragment<*, *>).setAttached()
                        }
                    }
                    dialog.show(fragment.fragmentManager!!, TagsDialog::class.java.simpleName)
                }
        }
    }
}
