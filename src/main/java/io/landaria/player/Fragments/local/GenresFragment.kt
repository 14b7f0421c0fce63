/*
 * Shows the device's music genres as a grid of cover cards and opens each genre's tracks through
 * the shared local-list base class. The data observable wraps MainTask, which queries genres using
 * this fragment's current LocalState filter. showData turns the resulting cursor list into a
 * GenreAdapter, which uses the grid layout id and item width that onViewInitialized computes. If
 * showData ran first, the adapter would get zeros for both. showData also passes runOnce a job,
 * keyed "send_genres_to_analytics", that logs every genre title to Firebase Analytics on an IO
 * thread.
 */
package io.landaria.player.Fragments.local

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.google.firebase.analytics.FirebaseAnalytics
import io.dropp.player.R
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import io.landaria.player.Fragments.local.PreferenceActionsKt.runOnce
import io.landaria.player.App
import io.landaria.player.Adapters.AbsLocalAdapter
import io.landaria.player.Datas.local.CursorList
import io.landaria.player.Datas.local.GenreData
import io.landaria.player.Fragments.CoverLayoutHelper
import io.landaria.player.Fragments.PlaylistListFragment.PlaylistViewHolder
import io.landaria.player.Helpers.actioncontroller.SingleActionLocalController
import io.landaria.player.Utils.genreOrUnknown
import io.landaria.player.Utils.ThemeUtils
import io.landaria.player.Utils.applySchedulers
import io.landaria.player.menu.AppSettings

class GenresFragment : AbsAlbumArtistFragment<GenresFragment.GenreAdapter, GenreData>() {
    private var gridLayoutId: Int = 0
    private var columnCount: Int = 0
    private var itemWidth: Int = 0
    private val useGrid = true
    override val isDividerEnabled: Boolean get() {
        return useGrid
    }

    /**
     * fromCallable defers the genre query until subscription, so the filter is read from the
     * fragment's state at that moment rather than at creation.
     */
    override fun createDataObservable(): Observable<CursorList<GenreData>> {
        return Observable.fromCallable(MainTask(this))
    }

    override fun showData(data: CursorList<GenreData>) {
        val adapter = GenreAdapter(
            activity!!, data,
            createActionController(data) as SingleActionLocalController<GenreData>, gridLayoutId,
            itemWidth
        )
        this.adapter = adapter
        // Each genre becomes its own "all_genres" event whose "genre" parameter is the raw title3,
        // so N genres produce N events.
        runOnce({
            Completable.fromAction {
                for (genre in data) {
                    val bundle = Bundle()
                    bundle.putString("genre", genre.title3)
                    FirebaseAnalytics.getInstance(App.instance)
                        .logEvent("all_genres", bundle)
                }
            }
                .subscribeOn(Schedulers.io())
                .subscribe()
        }, "send_genres_to_analytics")
    }

    override fun onViewInitialized(view: View, savedInstanceState: Bundle?) {
        gridLayoutId = ThemeUtils.resolveResourceId(
            R.attr.list_playlist_grid_item,
            activity!!
        )
        super.onViewInitialized(view, savedInstanceState)
        // A zero id means the theme gave no grid item layout; grid setup is then skipped and
        // columnCount and itemWidth stay 0.
        if (gridLayoutId != 0) {
            columnCount = context!!.resources.getInteger(R.integer.list_grid_column_count_playlist)
            val dist = context!!.resources.getDimension(R.dimen.playlist_distance_ver_hor).toInt()
            // The returned width is used both for each card's layout width and for cover sizing in
            // the adapter.
            itemWidth = setupGridView(columnCount, dist, dist)
        }
        mainActivity!!.attachPullToRefresh(this, pullToRefreshLayout)
    }

    /**
     * This mode value is also the section that LocalSearchResultFragment.getBackFragment maps back
     * to a GenresFragment.
     */
    override val artistMode: Int
        get() = AppSettings.ALL_GENRES_ALT_ID

    /**
     * Binds genres into the playlist card holder; coverCache maps genreId to cover paths so
     * rebinding a genre does not load its covers again.
     */
    class GenreAdapter(
        context: Context, list: List<GenreData>,
        controller: SingleActionLocalController<GenreData>,
        private val itemLayoutId: Int, private val itemWidth: Int
    ) : AbsLocalAdapter<GenreData, PlaylistViewHolder>(context, list, controller, null) {
        private val placeholder: Drawable? = null
        override val defaultBackground: Drawable?
            get() = placeholder

        /**
         * The subtitle joins the plural track count and the duration; for example, 12 tracks
         * lasting "45:10" give "12 tracks - 45:10" if the plural resource reads that way.
         */
        override fun bindViewHolder(position: Int, holder: PlaylistViewHolder) {
            applyItemStyle(holder.primaryView, position, holder.dots)
            val genreData = getDataItem(position)
            // Covers are cleared first so a recycled holder never shows the previous genre's
            // images while new ones load.
            CoverLayoutHelper.resetCovers(holder.cover)
            holder.title.text = genreOrUnknown(genreData.title3)
            val number: String = context.resources.getQuantityString(
                R.plurals.tracks, genreData.trackCount,
                genreData.trackCount
            )
            val stringBuilder = StringBuilder(number)
            stringBuilder.append(" - ")
                .append(genreData.durationText)
            holder.subtitle.text = stringBuilder.toString()
            // The position tag is written before the async load so the callback can tell whether
            // this holder still shows the same item.
            holder.primaryView.setTag(R.id.position, position)
            // On a cache miss the covers load asynchronously, and a result is cached only if the
            // holder was not rebound meanwhile. Otherwise it is dropped, and the next bind loads
            // again. Load errors are ignored, leaving the reset covers in place.
            if (coverCache[genreData.genreId()] == null) {
                genreData.getCovers2().applySchedulers().subscribe({ paths: List<String> ->
                    // The view may have been rebound to another item while covers were loading
                    if (holder.primaryView.getTag(R.id.position) == position) {
                        coverCache[genreData.genreId()] = paths
                        CoverLayoutHelper.loadCovers(
                            itemWidth, paths, holder.cover,
                            context
                        )
                    }
                }, { })
            } else {
                CoverLayoutHelper.loadCovers(
                    itemWidth,
                    coverCache[genreData.genreId()]!!, holder.cover, context
                )
            }
            if (holder.playButton != null)
                // The click listener set in createViewHolder reads this tag to know which genre to
                // play.
                holder.playButton.tag = position
        }

        /**
         * The item width is forced onto each inflated card, and the cover geometry is computed
         * once per holder, not on every bind.
         */
        override fun createViewHolder(viewType: Int, parent: ViewGroup): PlaylistViewHolder {
            val v = inflate(itemLayoutId, parent)
            val holder = PlaylistViewHolder(v)
            if (v.layoutParams != null) v.layoutParams.width = itemWidth
            CoverLayoutHelper.setFadeDurations(holder.cover)
            CoverLayoutHelper.computeCoverSize(itemWidth, holder.cover)
            if (holder.playButton != null) {
                holder.playButton.setOnClickListener { v ->
                    actionController!!.handleMenuItem(
                        R.id.itemPlayAll,
                        holder.playButton.tag as Int
                    )
                }
            }
            return holder
        }

        override fun getItemId(position: Int): Long {
            // Item ids come from genreId, so they stay tied to the genre rather than to its row
            // position.
            return items[position].genreId()
        }

    }
}
