/*
 * Shows the local tracks for one LocalState (an album, artist, genre, playlist, folder or all
 * songs), and when the data carries albums it adds a horizontal album strip as a ListView header.
 * Loading runs through createDataObservable, then onDataReceived, which builds or drops the strip
 * before the base class binds the list through createAdapter. Clicks on an artist link, the genre
 * label or an album card open a new TracksLocalFragment with a copied state. Back navigation pops
 * the previous state in getBackFragment. headerView2, recyclerView and albumsAdapter are set and
 * cleared together, and the strip's button drawables are retinted in onChangeColor.
 */
package io.landaria.player.Fragments.local

import android.database.DataSetObserver
import android.graphics.ColorFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.dropp.player.R
import io.reactivex.Observable
import io.landaria.player.AbsMainActivity
import io.landaria.player.Adapters.TrackAdapter
import io.landaria.player.App
import io.landaria.player.Datas.AlbumData
import io.landaria.player.Datas.BaseData
import io.landaria.player.Datas.DataHolder
import io.landaria.player.Datas.DataWithTracks
import io.landaria.player.Datas.local.LocalAlbum
import io.landaria.player.Datas.main.AbsAudios
import io.landaria.player.Datas.main.LocalAudio
import io.landaria.player.Datas.main.LocalAudios
import io.landaria.player.Datas.states.LocalState
import io.landaria.player.Fragments.AbsTracksFragment.TracksHolder
import io.landaria.player.Fragments.BaseFragment
import io.landaria.player.Fragments.withArguments
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Helpers.LinkTouchMovementMethod
import io.landaria.player.Helpers.ToggleColorSpan
import io.landaria.player.Helpers.getPlaylistDB2
import io.landaria.player.Services.PlayingService
import io.landaria.player.Utils.ImageUtils
import io.landaria.player.Utils.ThemeUtils
import io.landaria.player.menu.AppSettings
import java.util.concurrent.Callable

/**
 * Фрагмент со списком локальных треков.
 */
class TracksLocalFragment : LocalTracksFragment<TrackAdapter>() {
    /**
     * Returns the inherited state unchanged. Every use casts it to LocalState, so a state of any
     * other type throws ClassCastException.
     */
    private val onState: LocalState
        get() = state

    /**
     * The filter check comes first, so a filtered state always reopens search results whatever its
     * item is. ALT ids reopen the overview lists, passing false to transferScrollPositionData.
     * Plain album, artist, song, genre and playlist ids reopen this fragment, and folder ids open
     * LocalFolderFragment. Returns null when there is no previous state or the item matches none
     * of these.
     */
    override fun getBackFragment(): Fragment? {
        if ((onState as LocalState).hasPreviousState()) {
            // Called only after hasPreviousState is true; the popped state is what withState
            // attaches below.
            val state = (onState as LocalState).restorePreviousState2()
            val fragment: BaseFragment? = when {
                state.filter != null -> LocalSearchResultFragment()
                state.item == AppSettings.ALL_GENRES_ALT_ID -> GenresFragment().also {
                    it.withArguments { transferScrollPositionData(this, false) }
                }
                state.item == AppSettings.ALL_ALBUMS_ALT_ID -> AlbumFragment.newInstance(state.path)
                    .also {
                        it.withArguments { transferScrollPositionData(this, false) }
                    }
                state.item == AppSettings.ALL_ARTISTS_ALT_ID -> ArtistFragment().also {
                    it.withArguments { transferScrollPositionData(this, false) }
                }
                state.item == AppSettings.ALL_PLAYLISTS_ALT_ID -> PlaylistFragment().also {
                    it.withArguments { transferScrollPositionData(this, false) }
                }
                state.item == AppSettings.ALL_ALBUMS_ID || state.item == AppSettings.ALL_ARTISTS_ID ||
                        state.item == AppSettings.ALL_SONGS_ID || state.item == AppSettings.ALL_GENRES_ID ||
                        state.item == AppSettings.ALL_PLAYLISTS_ID -> TracksLocalFragment()
                state.item == AppSettings.ALL_FOLDERS_ID || state.item == AppSettings.ALL_FOLDERS_FILE_ID -> LocalFolderFragment()
                else -> null
            }
            return fragment?.withState(state)
        }
        return null
    }

    /**
     * When the playing queue came from this list, its items are wrapped from
     * PlayingService.audios instead of being reloaded. The cast requires that queue to be
     * LocalAudios.
     */
    override fun createDataObservable(): Observable<DataHolder<*>> = if (isQueueFromThisList)
        /**
         * fromCallable delays the wrap until subscription, so it reads PlayingService.audios as it
         * is at load time, not when the observable was built.
         */
        Observable.fromCallable(Callable { (onState as LocalState).wrapData(PlayingService.audios as LocalAudios) })
    else (onState as LocalState).loadQueueItems()

    /**
     * Both `!!` need the fragment attached and the data source to return an action controller;
     * otherwise this throws NullPointerException.
     */
    override fun createAdapter(data: DataHolder<*>): TrackAdapter =
        TrackAdapter(data, activity!!, data.source.createActionController(this, true)!!, listView)

    /**
     * Reads the latest value held by dataViewModel. With no data yet it only marks the current
     * adapter suppressed. onResultReceived calls it to replace the placeholder list with real
     * data.
     */
    protected fun showCurrentData() {
        val data = dataViewModel.value as DataHolder<*>?
        if (data == null) {
            if (adapter != null) adapter!!.suppressed = true
        } else bindData(data)
    }

    /**
     * Header that holds the album strip; non-null only between a build in addOrUpdateAlbums and
     * the removal there or in onDataReceived.
     */
    private var headerView2: View? = null
    /**
     * The listener is built once and cached in linkClickListener, so its normal and pressed colors
     * come from the first TextView passed in. Later calls return that same object even for another
     * view.
     */
    private fun getOnArtistGotoLinkClickListener(view: TextView): ToggleColorSpan.Companion.SpanColorSource {
        if (linkClickListener == null)
            linkClickListener = object : ToggleColorSpan.Companion.SpanColorSource {
                private val textColor = view.currentTextColor
                private val highlightColor = view.highlightColor

                override fun getPressedColor() = highlightColor

                override fun getNormalColor() = textColor

                override fun setTitle(title: String) {
                    // refreshList runs before the blank check, so the list refreshes even when
                    // nothing opens.
                    refreshList()
                    if (title.isBlank()) return
                    // Both unknown labels become an empty name, so the copied state gets "" rather
                    // than the localized text.
                    val name = if (title == getString(R.string.unknown) ||
                        title == getString(R.string.unknown_artist)
                    ) {
                        ""
                    } else title

                    val fragment = TracksLocalFragment().withState((onState as LocalState)
                        .copyWithState(AppSettings.ALL_ARTISTS_ID, name))
                    fragment.withArguments {
                        transferScrollPositionData(this)
                    }
                    switchContent(fragment, true)
                }
            }
        return linkClickListener!!
    }

    private var linkClickListener: ToggleColorSpan.Companion.SpanColorSource? = null

    /**
     * The strip's play and shuffle backgrounds are tinted with the same filter; both stay null
     * while no strip has been built.
     */
    override fun onChangeColor(filter: ColorFilter?) {
        super.onChangeColor(filter)
        shuffleDrawable?.colorFilter = filter
        playDrawable?.colorFilter = filter
    }

    /**
     * Only album headers created as TopHolder get clickable parts. LinkTouchMovementMethod lets
     * the spans in artistsView receive touches, and a genre click opens this fragment filtered by
     * that genre, ignoring empty text.
     */
    override fun bindHeaderClick(holder: TracksHolder, data: BaseData<*>) {
        super.bindHeaderClick(holder, data)
        if (data is AlbumData)
            if (holder is TopHolder) {
                holder.artistsView.movementMethod = LinkTouchMovementMethod()
                holder.genreView.setOnClickListener {
                    refreshList()
                    val name = holder.genreView.text.toString()
                    if (name.isBlank()) return@setOnClickListener
                    val fragment = TracksLocalFragment().withState((onState as LocalState)
                        .copyWithState(AppSettings.ALL_GENRES_ID, name))
                    fragment.withArguments {
                        transferScrollPositionData(this)
                    }
                    switchContent(fragment, true)
                }
            }
    }

    /**
     * Background layers of the strip buttons, kept so onChangeColor can retint them later.
     */
    private var playDrawable: Drawable? = null
    private var shuffleDrawable: Drawable? = null


    /**
     * The genre, year and artist fields are filled only when animateGradient is true. The artist
     * line comes from describe with the cached link listener, so artist names act as links.
     */
    override fun bindHeader(holder: TracksHolder, data: BaseData<*>, animateColor: Boolean, animateGradient: Boolean) {
        super.bindHeader(holder, data, animateColor, animateGradient)
        if (animateGradient && holder is TopHolder && data is AlbumData) {
            val view = holder.genreView
            ImageUtils.setTextOrHide(view, data.genre)
            ImageUtils.setTextOrHide(holder.yearView, data.year)
            ImageUtils.setTextOrHide(holder.artistsView, data.describe(getOnArtistGotoLinkClickListener(holder.artistsView)))
        }
    }

    /**
     * A modified state always gives false. Otherwise, a state with a previous entry gives true,
     * and only the remaining case asks the base class.
     */
    override fun isTablet(): Boolean {
        if ((onState as LocalState).modified) return false
        return if ((onState as LocalState).hasPreviousState()) true else super.isTablet()
    }

    /**
     * After the base reorder, a playlist with queueModified equal to 0 has its new order written
     * to the playlist database. The path is parsed as the playlist id, so a null or non-numeric
     * path throws. The stored sortPlaylist preferences are then reset.
     */
    override fun drop(from: Int, to: Int) {
        super.drop(from, to)
        val state = onState as LocalState
        if (state.item == AppSettings.ALL_PLAYLISTS_ID && state.queueModified == 0) {
            val db = getPlaylistDB2()
            val audios = adapter!!.audios
            audios.invalidate()
            db.replacePlaylistTracks((audios as LocalAudios).items, state.path!!.toLong(), true)
            App.preferences.edit()
                .putInt("sortPlaylist_post", -1)
                .putBoolean("sortPlaylist_check", false)
                .putString("sortPlaylist", null)
                .apply()
        }
    }

    /**
     * Example: a first call with three albums inflates and attaches the strip. A later call with
     * two albums and forceNotifyFromSearch false only passes them to setItems. A call with one
     * album removes the strip. With forceNotifyFromSearch true, a new header is always inflated
     * and added.
     */
    fun addOrUpdateAlbums(albums: List<@JvmSuppressWildcards LocalAlbum>, forceNotifyFromSearch: Boolean = false) {
        AppLogger.verbose("albums: size = ${albums.size}")

        // With zero or one album no strip is shown. When a strip exists, its adapter is detached,
        // its header is removed and the references are cleared, so a later call with two or more
        // albums builds it again.
        if (albums.size <= 1) {
            if (recyclerView != null) {
                recyclerView!!.adapter = null
                mainActivity?.slidingMenu?.removeIgnoredView(recyclerView)
                (listView as ListView?)?.removeHeaderView(headerView2)
                albumsAdapter = null
                headerView2 = null
                recyclerView = null
            }
        } else {
            // До KitKat заголовок нельзя добавить в ListView, у которого уже есть адаптер
            if (listView?.adapter != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return
            if (recyclerView != null && !forceNotifyFromSearch) {
                albumsAdapter?.dataAdapter?.setItems(albums)
            } else {
                // Width given to each album cell of the strip.
                val columnWidth = gridItemWidth()
                headerView2 = layoutInflater.inflate(
                    ThemeUtils.resolveResourceId(R.attr.layout_list_albums_horizontal_panel, requireActivity()),
                    listView, false)
                val recycler: RecyclerView? = headerView2?.findViewById(R.id.recyclerView)

                recycler?.layoutManager = LinearLayoutManager(requireContext(),
                    LinearLayoutManager.HORIZONTAL, false)
                recycler?.setHasFixedSize(true)
                val state = onState as LocalState
                // Wraps AlbumFragment's list adapter; its controller receives the current state,
                // the album list and the state title.
                albumsAdapter = AlbumsRecyclerAdapter(AlbumFragment.AlbumAdapter(requireActivity(),
                    albums,
                    AlbumFragment.SingleActionAlbumsController(this, state,
                        albums, state.title),
                    ThemeUtils.resolveResourceId(R.attr.list_album_grid_item, activity!!),
                    columnWidth, true))

                recycler?.adapter = albumsAdapter
                (listView as ListView).addHeaderView(headerView2, null, false)
                // Assigned only after the header is attached; its being non-null is what makes the
                // next call reuse the strip.
                recyclerView = recycler

                // Фон кнопки берётся из слоя background её LayerDrawable
                val layerBackground = { view: View? ->
                    ((view as? ImageView)?.drawable as? LayerDrawable)?.findDrawableByLayerId(R.id.background)
                }

                // The kept drawable is the button's background layer, tinted at once with the
                // current AbsMainActivity.colorFilter. It stays null when the view is not an
                // ImageView holding a LayerDrawable.
                shuffleDrawable = headerView2?.findViewById<View>(R.id.imageShuffle)?.also { view ->
                    view.setOnClickListener {
                        playShuffled()
                    }
                }.let(layerBackground)?.apply {
                    colorFilter = AbsMainActivity.colorFilter
                }
                playDrawable = headerView2?.findViewById<View>(R.id.imagePlay)?.also { view ->
                    view.setOnClickListener {
                        playFirst()
                    }
                }.let(layerBackground)?.apply {
                    colorFilter = AbsMainActivity.colorFilter
                }

                // Registered with slidingMenu as an ignored view; it is removed again when the
                // strip is dropped and in onDestroyView.
                mainActivity?.slidingMenu?.addIgnoredView(recyclerView, true)
            }
        }
    }

    private var recyclerView: RecyclerView? = null
    private var albumsAdapter: AlbumsRecyclerAdapter? = null

    /**
     * Adapts an AlbumFragment.AlbumAdapter, which reports changes through a DataSetObserver, to
     * RecyclerView. Any data change calls notifyDataSetChanged. The single-item callback notifies
     * the position stored in stateToken and then overwrites the token.
     */
    inner class AlbumsRecyclerAdapter constructor(val dataAdapter: AlbumFragment.AlbumAdapter) :
        RecyclerView.Adapter<AlbumHolder>() {

        init {
            dataAdapter.callback = {
                val token = dataAdapter.stateToken
                dataAdapter.stateToken = 519815
                this@AlbumsRecyclerAdapter.notifyItemChanged(token)
            }
            dataAdapter.registerDataSetObserver(
                object : DataSetObserver() {
                    override fun onChanged() {
                        super.onChanged()
                        notifyDataSetChanged()
                        AppLogger.verbose("adapter: notify data set changed in tracks local fragment")
                    }
                })
        }

        /**
         * Item count is the wrapped adapter's dataCount, so both views always show the same
         * albums.
         */
        override fun getItemCount(): Int {
            return dataAdapter.dataCount
        }

        override fun onBindViewHolder(holder: AlbumHolder, position: Int) {
            AppLogger.verbose("adapter: bindVieHolder p1 $position")
            // Clears the image first, so a recycled holder does not keep the previous cover while
            // the new one binds.
            holder.albumHolder.icon.setImageURI(null as String?)
            dataAdapter.bindViewHolder(position, holder.albumHolder)
            holder.albumHolder.root.setOnClickListener {
                // Uses the position captured when the holder was bound.
                val album = dataAdapter.getDataItem(position)

                val state = onState as LocalState
                // The new state selects the album by title3 and artist and keeps item2. It carries
                // the current title as a genre only when this list is a genre.
                val fragment = TracksLocalFragment().withState(
                    state.copyWithState(AppSettings.ALL_ALBUMS_ID, album.title3,
                        album.artist, state.item2, if (state.item == AppSettings.ALL_GENRES_ID) state.title else null))
                fragment.withArguments { transferScrollPositionData(this) }
                switchContent(fragment, true)
            }
            holder.albumHolder.root
                .setOnLongClickListener {
                    // Selection is anchored on the card's dots view. Returning true consumes the
                    // long click, so no normal click follows.
                    dataAdapter.selectItem(position, holder.albumHolder.dots)
                    true
                }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AlbumHolder {
            AppLogger.verbose("adapter: onCreateViewHolder p1 $viewType")
            // The view type is ignored; each card is created with type 0.
            val viewHolder = dataAdapter.createViewHolder(0, parent)
            return AlbumHolder(viewHolder.root, viewHolder)
        }
    }

    /**
     * When the view is recreated but albumsAdapter survived, the new ListView has no headers. So
     * the strip is rebuilt from the kept items with force true before the base setup runs.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (albumsAdapter != null && useDataViewModel()) {
            val list = listView as? ListView
            if (list != null && list.headerViewsCount == 0) {
                addOrUpdateAlbums(albumsAdapter!!.dataAdapter.items, true)
            }
        }
        super.onViewCreated(view, savedInstanceState)
    }

    class AlbumHolder(view: View, val albumHolder: AlbumFragment.AlbumViewHolder) :
        RecyclerView.ViewHolder(view)

    override fun onNeedToRefresh(refreshHeaders: Boolean, refreshAlbums: Boolean, item: Int?, path: ArrayList<Int>?) {
        super.onNeedToRefresh(refreshHeaders, refreshAlbums, item, path)
        /**
         * Besides the base refresh, the album strip is redrawn when requested.
         */
        if (refreshAlbums)
            albumsAdapter?.notifyDataSetChanged()
    }

    override fun onDataReceived(data: DataHolder<*>, useDiffUtils: Boolean, animateGradient: Boolean) {
        // Data with tracks supplies the albums for the strip; any other data drops the strip
        // header and its references.
        if (data is DataWithTracks) {
            addOrUpdateAlbums(data.getItems())
        } else if (headerView2 != null) {
            (listView as ListView?)?.removeHeaderView(headerView2)
            headerView2 = null
            albumsAdapter = null
            recyclerView = null
        }

        super.onDataReceived(data, useDiffUtils, animateGradient)
    }

    /**
     * If an empty view is requested while the adapter is missing or has fewer than 4 items, a
     * 10-row placeholder is shown and scrollPending is set; clearing the empty view then shows the
     * real data. When the progress bar is shown and there are at least 4 items, up to three
     * children after the first visible one get onItemLongClick. For example, first 5 and last 12
     * visit positions 6, 7 and 8 at child indices 1, 2 and 3. Hiding the progress bar ends action
     * mode.
     */
    override fun onResultReceived(showEmptyView: Boolean?, showProgressBar: Boolean?) {
        if (showEmptyView != null) {
            if (showEmptyView) {
                if (adapter == null || adapter!!.dataCount < 4) {
                    scrollPending = true
                    emptyLayout.hide()
                    showContent(getPlaceholder())
                }
            } else {
                if (scrollPending)
                    showCurrentData()
            }
        }
        if (showProgressBar != null) {
            if (showProgressBar) {
                if (adapter == null || adapter!!.dataCount < 4) return
                val startPos = listView!!.firstVisiblePosition
                val endPos = listView!!.lastVisiblePosition

                // Не более трёх видимых элементов после первого
                var childIndex = 1
                var pos = startPos + 1
                while (pos < endPos && childIndex <= 3) {
                    val child = listView!!.getChildAt(childIndex)
                    if (child != null) onItemLongClick(null, child, pos, 0L)
                    childIndex++
                    pos++
                }
            } else {
                actionController!!.finishActionMode()
            }
        }
    }

    /**
     * Unregisters the strip from slidingMenu but keeps albumsAdapter, so onViewCreated can rebuild
     * the strip.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        if (headerView2 != null)
            mainActivity?.slidingMenu?.removeIgnoredView(recyclerView)
    }

    companion object {
        /**
         * The placeholder list always has 10 rows.
         */
        fun getPlaceholder(): AbsAudios<*> = createPlaceholder(10)

        /**
         * Builds count identical dummy LocalAudio rows under LocalState(0); a count of 0 gives an
         * empty list.
         */
        fun createPlaceholder(count: Int): AbsAudios<*> {
            val list = ArrayList<LocalAudio>()

            for (i in 0 until count)
                list.add(LocalAudio("AlbumInner", "ArtistInner", "Title", "Url"))

            return LocalAudios(LocalState(0), list)
        }
    }


    override fun createHeaderHolder(): TracksHolder {
        // Only an album item gets the TopHolder layout with genre, year and artists; every other
        // item uses the base header.
        if ((onState as LocalState).item == AppSettings.ALL_ALBUMS_ID) {
            return TopHolder(layoutInflater.inflate(ThemeUtils.resolveResourceId(R.attr.album_top_layout, context!!),
                listView, false))
        }

        return super.createHeaderHolder()
    }

    /**
     * The inflated layout must contain all three ids, or construction fails because the fields are
     * non-null TextView.
     */
    class TopHolder(view: View) : TracksHolder(view) {
        val genreView: TextView = view.findViewById(R.id.textGenre)
        val yearView: TextView = view.findViewById(R.id.textYear)
        val artistsView: TextView = view.findViewById(R.id.textArtists)
    }
}
