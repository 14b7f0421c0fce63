/*
 * Lists albums, artists or genres from local storage. Its state is built in onCreate from
 * artistMode, the "filter" argument and filterText. A click opens a TracksLocalFragment whose
 * state is copied from this one with the derived sort mode and the item's title3.
 */
package io.landaria.player.Fragments.local

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import io.landaria.player.Adapters.DataAdapter
import io.landaria.player.Datas.local.CursorList
import io.landaria.player.Datas.local.LocalListItem
import io.landaria.player.Datas.states.LocalState
import io.landaria.player.Fragments.withArguments
import io.landaria.player.Helpers.actioncontroller.ActionController
import io.landaria.player.Helpers.actioncontroller.SingleActionLocalController
import io.landaria.player.menu.AppSettings

abstract class AbsAlbumArtistFragment<ADAPTER : DataAdapter<DATA_ITEM, *>, DATA_ITEM : LocalListItem> : LocalListFragment<ADAPTER, DATA_ITEM>() {
    /**
     * The two alt ids map to their base ids, and any other mode maps to the genres id.
     */
    private val sortMode: Int
        get() = when (artistMode) {
            AppSettings.ALL_ALBUMS_ALT_ID -> AppSettings.ALL_ALBUMS_ID
            AppSettings.ALL_ARTISTS_ALT_ID -> AppSettings.ALL_ARTISTS_ID
            else -> AppSettings.ALL_GENRES_ID
        }
    protected abstract val artistMode: Int
    protected open val filterText: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        state = LocalState(artistMode, null, arguments?.getString("filter", null), path = filterText)
        if (savedInstanceState == null) {
            // The scroll position is restored only on a fresh creation.
            restoreScrollPositionData(state)
        }
    }

    override fun onComplete() {

    }

    /** The tags of the list's tracks changed (TagsDialog): the list is loaded again. */
    fun setAttached() {
        loadData()
    }

    override fun createActionController(data: CursorList<DATA_ITEM>): ActionController {
        return SingleActionLocalController(this, state as LocalState, data)
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val fragment = TracksLocalFragment()
                .withState(createState(adapter!!.getDataItem(position)))
        // The new fragment gets this list's scroll data as arguments before switchContent is
        // called.
        fragment.withArguments { putScrollPositionData(this) }

        switchContent(fragment, true)
    }

    open fun createState(item: DATA_ITEM): LocalState {
        // The state is copied with sortMode, title3 and filterText in copy's first three
        // parameters.
        return (state as LocalState).copy(sortMode, item.title3, filterText)
    }
}
