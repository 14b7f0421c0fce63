/*
 * Base for the context menu of a single audio in a list, covering play next, play later, cover,
 * share, lyrics and tag info for the audio at a position. The init block looks for a TagsDialog
 * already shown under the "TagsDialog" tag and reattaches the callback. That callback writes
 * edited items back into audios through addItem, the same one showInfo sets on new dialogs.
 * canShowMenu decides whether the parent's menu items are added on top of the basic menu.
 */
package io.landaria.player.Helpers.actioncontroller

import android.view.Menu
import android.widget.PopupMenu
import androidx.annotation.IdRes
import io.dropp.player.R
import io.landaria.player.Datas.TitledItem
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Datas.main.AbsAudios
import io.landaria.player.Datas.states.LocalState
import io.landaria.player.Dialogs.CoversDialog
import io.landaria.player.Dialogs.LyricsDialog
import io.landaria.player.Dialogs.ShareDialog
import io.landaria.player.Dialogs.TagsDialog
import io.landaria.player.Fragments.AbsListFragment
import io.landaria.player.Fragments.BaseFragment
import io.landaria.player.Utils.ThemeUtils

abstract class SingleActionListController<AUDIOS : AbsAudios<*>>(
        fragment: BaseFragment,
        val audios: AUDIOS,
        private val showTags: Boolean
) : ActionController(fragment) {

    companion object {
        /**
         * Calls to listOf(audio) in this class resolve to this helper, which returns a mutable
         * ArrayList of capacity one.
         */
        fun <T> listOf(item: T): ArrayList<T> {
            val list = ArrayList<T>(1)
            list.add(item)
            return list
        }
    }

    init {
        val tagsDialog = fragment.fragmentManager?.findFragmentByTag("TagsDialog") as TagsDialog?
        tagsDialog?.setCallback { positions, items ->
            (audios as AbsAudios<AbsAudio>).addItem(positions[0], items[0], true)
        }
    }

    /**
     * List fragments count header views in their positions; with one header, position 3 becomes 4,
     * while other fragments keep the position unchanged.
     */
    private fun toGlobalPosition(pos: Int): Int {
        val fragment = fragment
        return if (fragment is AbsListFragment<*, *, *>) {
            fragment.headerViewsCount() + pos
        } else {
            pos
        }
    }

    override fun getItem(index: Int): TitledItem? = audios.getItemOrNull(index)

    override fun fillMenu(menu: Menu, position: Int) {
        super.fillMenu(menu, position)

        // The lyrics item uses order 2, and fragment.context must not be null here.
        menu.add(0, R.id.itemGetLyrics, 2, R.string.lyrics).icon = ThemeUtils.resolveDrawable(R.attr.context_menu_ic_lyrics, fragment.context!!)
    }

    override fun inflateMenu(menu: PopupMenu, position: Int) {
        // The basic menu is always inflated; the parent's items are added only when canShowMenu
        // allows them.
        if (canShowMenu()) {
            super.inflateMenu(menu, position)
        }
        menu.inflate(R.menu.action_basic)
    }

    fun shareAudio(audio: AbsAudio) {
        fragmentManager?.also {
            ShareDialog.newInstance(audio).show(it, "ShareDialog")
        }
    }

    override fun handleMenuItem(@IdRes id: Int, position: Int): Boolean {
        // When no audio exists at the position, the parent handles the id instead.
        val audio = audios.getItemOrNull(position) ?: return super.handleMenuItem(id, position)
        when (id) {
            R.id.itemPlayNext ->
                fragment.mainActivity!!.playNext(listOf(audio))

            R.id.itemPlayLater ->
                fragment.mainActivity!!.playLater(listOf(audio))

            R.id.itemCover ->
                fragmentManager?.also {
                    CoversDialog.newInstance(audio, true, (audios.state as? LocalState)?.isFolderMode
                            ?: false).show(it, "CoversDialog")
                }
            R.id.itemShare -> shareAudio(audio)
            R.id.itemGetLyrics -> fragmentManager?.also {
                val path = audios.state.item
                // The lyrics dialog receives the position shifted by header views, not the raw
                // list index.
                LyricsDialog.newInstance(audio, toGlobalPosition(position), showTags, path).show(it,"LyricsDialog")
            } ?: return true
            else -> return super.handleMenuItem(id, position)
        }
        return true
    }

    override fun getStateName(): String? {
        return audios.state.title
    }

    protected fun showInfo(position: Int) {
        fragmentManager?.also { manager ->
            val audio = audios.getItemOrNull(position) ?: return
            TagsDialog.newInstance(
                    audio, position, showTags, audios.state.item, true, (audios.state as? LocalState)?.isFolderMode ?: false
            ).also { dialog ->
                dialog.setCallback { positions, items -> (audios as AbsAudios<AbsAudio>).addItem(positions[0], items[0], true) }
                // The dialog is shown under the same tag the init block searches for.
                dialog.show(manager, "TagsDialog")
            }
        }
    }

    protected fun canShowMenu(): Boolean {
        audios.source
        val state = audios.state
        // True only when showTags is set and either the state came from a search fragment or
        // queueModified is 0.
        return showTags && (
                state.previousFragmentInSearch != null ||
                        state.queueModified == 0)
    }
}
