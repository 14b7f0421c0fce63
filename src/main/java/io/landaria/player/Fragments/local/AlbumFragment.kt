/*
 * Shows the local albums as a list, or as a grid when the theme supplies a grid item layout.
 * createDataObservable builds a CursorList of albums that match the current state's filter, adding
 * one entry for tracks with no album name. showData wraps that list in AlbumAdapter, driven by a
 * SingleActionAlbumsController. Both createState overrides turn an album into a LocalState
 * narrowed to that album. The sort menu opens a preference dialog that writes keys starting with
 * "sortAlbums_top".
 */
package io.landaria.player.Fragments.local

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.view.SimpleDraweeView
import io.dropp.player.R
import io.reactivex.Observable
import io.reactivex.functions.Consumer
import io.landaria.player.Adapters.AbsListAdapter
import io.landaria.player.Adapters.AbsLocalAdapter
import io.landaria.player.App
import io.landaria.player.Datas.local.CursorList
import io.landaria.player.Datas.local.LocalAlbum
import io.landaria.player.Datas.states.LocalState
import io.landaria.player.Dialogs.PrefDialog
import io.landaria.player.Fragments.BaseFragment
import io.landaria.player.Fragments.withArguments
import io.landaria.player.Helpers.actioncontroller.ActionController
import io.landaria.player.Helpers.actioncontroller.SingleActionLocalController
import io.landaria.player.Helpers.playlistDB2
import io.landaria.player.Utils.CoverUtils
import io.landaria.player.Utils.ThemeUtils
import io.landaria.player.Utils.albumOrUnknown
import io.landaria.player.Utils.artistOrUnknown
import io.landaria.player.Views.CustomGridView
import io.landaria.player.Views.EmptyLayout
import io.landaria.player.menu.AppSettings

class AlbumFragment : AbsAlbumArtistFragment<AlbumFragment.AlbumAdapter, LocalAlbum>() {

    /**
     * Layout resource for a grid item, read from the theme; 0 means the theme has none and the
     * plain list view is kept. It is also the row layout the adapter inflates.
     */
    private var gridItemStyle: Int = 0
    /**
     * Pixel width of each grid cell, set only in grid mode and passed to the adapter as the item
     * width; it stays 0 otherwise.
     */
    private var columnWidth: Int = 0
    /**
     * Theme flag; when true, the grid does not copy the list view's selector.
     */
    private var manualBackground = false

    override val artistMode: Int get() {
        return AppSettings.ALL_ALBUMS_ALT_ID
    }

    override fun createDataObservable(): Observable<CursorList<LocalAlbum>> {
        // fromCallable defers the query until subscription. The CursorList gets a query, a row
        // mapper that asserts non-null, a preference flag and the no-album entry, which may be
        // null.
        return Observable.fromCallable {
            CursorList(
                { LocalAlbum.queryAlbums(state.filter) },
                { LocalAlbum.fromCursor(it)!! },
                App.preferences.getBoolean("sortAlbums_top_check", false),
                getSortMode()
            )
        }
    }

    // Entry for the tracks that have no album name, or null when there are none
    fun getSortMode(): LocalAlbum? {
        // Matches rows whose album is the literal text "null" or empty. Column index 3 is read as
        // a count, and 0 means there are no such tracks.
        val request = "select ${LocalAlbum.getColumns()} from alltracks where album = ? or album = ?"
        val c = playlistDB2.db.rawQuery(request, arrayOf("null", ""))
        c.moveToFirst()
        if (c.getInt(3) == 0) {
            c.close()
            return null
        }
        val album: LocalAlbum
        try {
            // The finally closes the cursor even when fromCursor returns null and the assertion
            // throws.
            album = LocalAlbum.fromCursor(c)!!
        } finally {
            c.close()
        }
        // The no-album entry gets a readable artist when its artist list is empty.
        if (album.artists.isEmpty())
            album.setArtistName(ThemeUtils.getString(R.string.unknown_artist))

        return album
    }

    override fun createState(data: LocalAlbum): LocalState {
        // Narrows the state to this album: ALL_ALBUMS_ID mode with the album's name and artist.
        return state.copy(
            AppSettings.ALL_ALBUMS_ID,
            data.albumName,
            data.artist
        )
    }

    override fun showData(d: CursorList<LocalAlbum>) {
        // The cast holds because createActionController below returns a
        // SingleActionAlbumsController. gridItemStyle becomes the row layout, and false leaves row
        // activation to the base adapter.
        adapter = AlbumAdapter(activity!!, d, createActionController(d) as SingleActionAlbumsController, gridItemStyle, columnWidth, false)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.bar_sort, menu)
    }

    override fun onViewInitialized(v: View, savedInstanceState: Bundle?) {
        manualBackground = ThemeUtils.resolveBoolean(R.attr.list_local_manual_background, activity!!)

        gridItemStyle = ThemeUtils.resolveResourceId(R.attr.list_album_grid_item, activity!!)

        super.onViewInitialized(v, savedInstanceState)

        // In grid mode the base list view is swapped for a CustomGridView with the same
        // android.R.id.list id. The grid is wired to this fragment's click listeners and given a
        // new EmptyLayout, and pull-to-refresh is attached again so it follows the new view.
        if (gridItemStyle != 0) {
            pullToRefreshLayout.removeView(listView)
            val lv = CustomGridView(activity!!).apply {
                id = android.R.id.list
            }
            emptyLayout = EmptyLayout(activity, lv)
            lv.onItemClickListener = this
            lv.onItemLongClickListener = this
            columnWidth = gridItemWidth()
            lv.columnWidth = columnWidth
            lv.numColumns = context!!.resources.getInteger(R.integer.list_grid_column_count)
            lv.clipToPadding = false
            if (!manualBackground) {
                // listView still refers to the old list here, since it is replaced only after the
                // grid has been added.
                lv.selector = listView!!.selector
            }
            pullToRefreshLayout.addView(lv, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

            listView = lv
            mainActivity!!.attachPullToRefresh(this, pullToRefreshLayout)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.itemSort) {
            val tempArray = resources.getStringArray(R.array.sort_array)
            // Four choices: entries 0, 1 and 3 of sort_array, then a year option; entry 2 is
            // skipped. The default stored position 2 therefore selects tempArray[3].
            val result_array = arrayOf(tempArray[0], tempArray[1], tempArray[3], ThemeUtils.getString(R.string.sort_by_year))
            PrefDialog.newInstanceWithExtras(
                App.preferences.getInt("sortAlbums_top_pos", 2),
                result_array,
                getString(R.string.sort),
                "sortAlbums_top",
                getString(R.string.reverse_order),
                R.string.sort_group_by_artist
            ).show(fragmentManager!!, "PrefDialog")
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun createActionController(d: CursorList<LocalAlbum>): ActionController {
        return SingleActionAlbumsController(this, state, d, filterText)
    }

    /**
     * Builds album rows from itemLayoutRes, sizes each row and its icon to itemWidth, and loads
     * covers as they arrive.
     */
    class AlbumAdapter(context: Context, list: List<LocalAlbum>,
        controller: SingleActionAlbumsController, private val itemLayoutRes: Int,
        private val itemWidth: Int, private val activatable: Boolean)
        : AbsLocalAdapter<LocalAlbum, AlbumViewHolder>(context, list, controller, null) {

        /**
         * Captured from the first inflated layout only; later rows do not overwrite it.
         */
        override var defaultBackground: Drawable? = null

        /**
         * When set, it replaces the base onAction.
         */
        var callback: (() -> Unit)? = null

        override fun createViewHolder(position: Int, itemLayout: ViewGroup): AlbumViewHolder {
            val layout = inflate(itemLayoutRes, itemLayout)

            if (defaultBackground == null) {
                defaultBackground = layout.background
            }

            val holder = AlbumViewHolder(layout)

            // The icon is made square: with itemWidth 200 and margins of 8 and 8, it becomes 184
            // by 184.
            layout.layoutParams?.width = itemWidth

            (holder.icon.layoutParams as ViewGroup.MarginLayoutParams?)?.let {
                it.width = itemWidth - (it.leftMargin + it.rightMargin)
                it.height = it.width
            }

            if (holder.play != null) {
                // The play button's tag holds the position set in bindViewHolder, so a click plays
                // the row currently shown.
                holder.play.setOnClickListener { actionController!!.handleMenuItem(R.id.itemPlayAll, holder.play.tag as Int) }
            }
            holder.icon.hierarchy.setPlaceholderImage(ThemeUtils.resolveResourceId(R.attr.list_icon_album, context), ScalingUtils.ScaleType.FIT_CENTER)
            return holder
        }

        override fun activateRow(convertView: View) {
            if (activatable) {
                // Climbs to the RecyclerView's direct child that holds this view
                var view: View?
                view = convertView
                // Stops at the view whose parent is the RecyclerView. If an ancestor is not a
                // ViewGroup, or the view is detached (null parent), view becomes null and nothing
                // is activated.
                while (view!!.parent !is RecyclerView) {
                    val p = view.parent
                    if (p is ViewGroup) {
                        view = p
                    } else {
                        view = null
                        break
                    }
                }
                view?.isActivated = true
            } else {
                super.activateRow(convertView)
            }
        }

        override fun bindViewHolder(position: Int, holder: AlbumViewHolder) {
            applyItemStyle(holder.primaryView, position, holder.dots)
            val album = getDataItem(position)
            holder.subtitle.text = artistOrUnknown(album.artist)
            holder.title.text = albumOrUnknown(album.album)

            holder.count2?.let {
                it.text = ThemeUtils.getString(R.string.tracks) + ": " + album.trackCount
            }

            holder.play?.tag = position
            // This position tag is what the cover callback checks before loading.
            holder.primaryView.setTag(R.id.position, position)
            album.covers.subscribe(object : Consumer<String> {
                override fun accept(t: String?) {
                    // Skips covers that arrive after the view was bound to another position
                    if (holder.primaryView.getTag(R.id.position) == position) {
                        CoverUtils.loadCoverInto(t, holder.icon, itemWidth, null)
                    }
                }
            })
        }

        override fun onAction() {
            // A non-null callback returns Unit, so the elvis runs super.onAction only when
            // callback is null.
            callback?.invoke() ?: super.onAction()
        }
    }

    class AlbumViewHolder(convertView: View,
                          val icon: SimpleDraweeView = convertView.findViewById(R.id.imageIcon))
        : AbsListAdapter.ItemViewHolder(convertView) {

        val root: View
            get() = primaryView
        val title: TextView = convertView.findViewById(R.id.textTitle)
        val subtitle: TextView = convertView.findViewById(R.id.textSubTitle)
        val dots: ImageView = convertView.findViewById(R.id.imageDots)
        val count2: TextView? = convertView.findViewById(R.id.textCount)
        val play: View? = convertView.findViewById(R.id.imagePlay)
    }

    class SingleActionAlbumsController(f: BaseFragment, state: LocalState,
                                            list: List<LocalAlbum>,
                                            filter: String?) : SingleActionLocalController<LocalAlbum>(f, state, list) {

        override fun createState(pos: Int): LocalState {
            // Takes the first artist, or null when the list is empty. It keeps the current mode
            // and carries extra only when the mode is ALL_ARTISTS_ID.
            val album = items!![pos]
            return localState.copy(
                    AppSettings.ALL_ALBUMS_ID,
                    album.albumName,
                    album.artists.getOrNull(0),
                    localState.mode,
                    if (localState.mode == AppSettings.ALL_ARTISTS_ID) localState.extra else null
            )
        }

        override fun getItem(i: Int): LocalAlbum {
            return items!![i]
        }
    }

    companion object {

        /**
         * Argument key for the artist passed to newInstance.
         */
        val artistKey = "artist"

        fun newInstance(artist: String?): AlbumFragment {
            return AlbumFragment().withArguments {
                // A null artist leaves the key out of the arguments entirely.
                if (artist != null)
                    putString(artistKey, artist)
            }
        }

        /** The side menu's name for newInstance. */
        fun createFragment(artist: String?) = newInstance(artist)
    }
}
