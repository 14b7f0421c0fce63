/*
 * Shows the local artist library as a list or grid. Each row carries the artist name, album and
 * track counts, and up to five overlapping cover images. createDataObservable builds a lazy
 * CursorList that showData wraps in an ArtistAdapter with a fresh cover cache. onViewInitialized
 * reads theme values and sizes the grid. The adapter derives one shared coverSize from the item
 * width in createViewHolder and reuses it in bindCovers. Covers load asynchronously, and each
 * row's R.id.position tag is checked in the callbacks so a recycled row ignores results meant for
 * an earlier position.
 */
package io.landaria.player.Fragments.local

import android.content.Context
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.GridView
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder

import io.dropp.player.R
import io.reactivex.functions.Consumer
import io.reactivex.Observable
import io.landaria.player.Adapters.AbsListAdapter
import io.landaria.player.Adapters.AbsLocalAdapter
import io.landaria.player.Datas.local.ArtistItem
import io.landaria.player.Datas.local.CursorList
import io.landaria.player.Datas.states.LocalState
import io.landaria.player.Fragments.withArguments
import io.landaria.player.Helpers.actioncontroller.SingleActionLocalController
import io.landaria.player.Utils.applySchedulers
import io.landaria.player.Utils.artistOrUnknown
import io.landaria.player.Utils.ThemeUtils
import io.landaria.player.menu.AppSettings

class ArtistFragment : AbsAlbumArtistFragment<ArtistFragment.ArtistAdapter, ArtistItem>() {

    /**
     * Theme-supplied grid item layout; 0 means the theme defines none, so the column and
     * item-width setup below is skipped.
     */
    private var gridItemLayout = 0
    private var columnCount = 0
    /**
     * Width of one grid cell, returned by setupGridView; the adapter sizes every row root to it
     * and derives coverSize from it.
     */
    private var itemWidth = 0

    /**
     * Optional shadow drawn as an overlay on every cover except the first, so the stacked covers
     * look layered.
     */
    private var imageShadow: Drawable? = null

    /**
     * The query runs only when the observable is subscribed, because fromCallable defers the
     * callable; the CursorList receives the query and the per-row mapper as lambdas.
     */
    override fun createDataObservable(): Observable<CursorList<ArtistItem>> {
        return Observable.fromCallable {
            CursorList({ ArtistItem.queryArtistSummary((state as LocalState).filter, 0) }, { ArtistItem.fromCursor(it, 5) })
        }
    }

    /**
     * Each new data set gets a new, empty cover cache, so covers fetched for the previous list are
     * not reused.
     */
    override fun showData(data: CursorList<ArtistItem>) {
        adapter = ArtistAdapter(activity!!, data, createActionController(data) as SingleActionLocalController<ArtistItem>, HashMap(), gridItemLayout, itemWidth)
    }

    /**
     * When exactly one row is removed, its cached covers are dropped by rowId; the id is read from
     * the adapter's current items before the superclass handles the refresh.
     */
    override fun onNeedToRefresh(refresh: Boolean, removed: Boolean, position: Int?, positions: ArrayList<Int>?) {
        if (removed && positions != null && positions.size == 1 && adapter != null) {
            val artistId = adapter!!.items[positions[0]].rowId
            adapter!!.coverCache.remove(artistId)
        }
        super.onNeedToRefresh(refresh, removed, position, positions)
    }

    /**
     * Theme attributes are resolved before the superclass setup runs; the column count and item
     * width are computed after it.
     */
    override fun onViewInitialized(view: View, savedInstanceState: Bundle?) {
        imageShadow = ThemeUtils.resolveDrawable(R.attr.list_artist_image_shadow, context!!)
        gridItemLayout = ThemeUtils.resolveResourceId(R.attr.list_artist_grid_item, activity!!)

        super.onViewInitialized(view, savedInstanceState)

        if (gridItemLayout != 0) {
            columnCount = context!!.resources.getInteger(R.integer.list_grid_column_count_artist)
            itemWidth = setupGridView(columnCount, 0, 0)
        }

        mainActivity!!.attachPullToRefresh(this, pullToRefreshLayout)
    }

    /**
     * Opens the track list filtered to this artist, passing the item's title3 with ALL_ARTISTS_ID
     * and carrying the current scroll position data into the new fragment's arguments.
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val title3 = adapter!!.getDataItem(position).title3

        val fragment = TracksLocalFragment()
                .withState((state as LocalState).copyWithState(AppSettings.ALL_ARTISTS_ID, title3))
                .withArguments { transferScrollPositionData(this) }

        switchContent(fragment, true)
    }

    override val artistMode get() = AppSettings.ALL_ARTISTS_ALT_ID

    /**
     * Holds five cover views that bindCovers stacks horizontally with overlapping margins, plus
     * the text and menu views of one row.
     */
    class ArtistViewHolder(view: View) : AbsListAdapter.ItemViewHolder(view) {
        val cover1: SimpleDraweeView = view.findViewById(R.id.imageIcon)
        val cover2: SimpleDraweeView = view.findViewById(R.id.imageIcon1)
        val cover3: SimpleDraweeView = view.findViewById(R.id.imageIcon2)
        val cover4: SimpleDraweeView = view.findViewById(R.id.imageIcon3)
        val cover5: SimpleDraweeView = view.findViewById(R.id.imageIcon4)
        val title: TextView = view.findViewById(R.id.textTitle)
        val subTitle: TextView = view.findViewById(R.id.textSubTitle)
        val dots: ImageView = view.findViewById(R.id.imageDots)

        /**
         * Nullable because the themed layout may have no play button; createViewHolder attaches a
         * click listener only when it exists.
         */
        val playButton: View? = view.findViewById(R.id.imagePlay)
    }

    /**
     * The icon is set once at construction from iconRes and is not changed while the holder is
     * rebound.
     */
    class DialogsViewHolder(view: View, iconRes: Int) : AbsListAdapter.ItemViewHolder(view) {
        val title: TextView = view.findViewById(R.id.textTitle)
        val count3: TextView = view.findViewById(R.id.textCount)
        val dots: ImageView = view.findViewById(R.id.imageDots)
        private val icon: ImageView = view.findViewById(R.id.imageIcon)

        init {
            icon.setImageResource(iconRes)
        }

    }

    /**
     * coverCache maps an artist rowId to its list of cover URI strings, so scrolling back to a row
     * rebinds covers without fetching them again.
     */
    inner class ArtistAdapter(
            context: Context, list: List<ArtistItem>, controller: SingleActionLocalController<ArtistItem>,
            coverCache: MutableMap<Long, List<String>>, private val layoutResId: Int, private val width: Int
    ) : AbsLocalAdapter<ArtistItem, ArtistViewHolder>(context, list, controller, null, coverCache) {

        /**
         * 0 means the theme gives no default icon; the bind and failure paths then clear the
         * placeholder instead of setting one.
         */
        val defaultIcon = ThemeUtils.resolveResourceId(R.attr.list_artist_default_music_icon, context)
        private val cornerRadius = ThemeUtils.resolveFloat(R.attr.list_artist_corner_radius, context)
        private val cornerRadiusBottom = ThemeUtils.resolveFloat(R.attr.list_artist_corner_radius_bottom, context)

        private var emptyDrawable: Drawable? = null
        /**
         * Set in createViewHolder and shared by all rows, so it is 0 until the first holder is
         * created.
         */
        private var coverSize = 0

        override val defaultBackground: Drawable?
            get() = emptyDrawable

        /**
         * Uses the row's right padding as the base margin, falling back to cover5's right margin
         * when that padding is 0.
         */
        fun computeRightMargin(holder: ArtistViewHolder): Int {
            return if (holder.primaryView.paddingRight == 0) {
                val rel = holder.cover5.layoutParams as RelativeLayout.LayoutParams
                rel.rightMargin
            } else {
                holder.primaryView.paddingRight
            }
        }

        /**
         * Binding resets the recycled holder first, then fills the text, then shows covers from
         * the cache or fetches them.
         */
        override fun bindViewHolder(position: Int, holder: ArtistViewHolder) {
            applyItemStyle(holder.primaryView, position, holder.dots)

            val item = getDataItem(position)

            val covers = arrayOf(holder.cover1, holder.cover2, holder.cover3, holder.cover4, holder.cover5)
            // Hides all five covers and clears their rounding, so a recycled holder shows none of
            // the covers from its previous row.
            covers.resetCovers()

            holder.title.text = artistOrUnknown(item.album)
            holder.subTitle.text = "${this@ArtistFragment.resources.getString(R.string.albums)}: ${item.albumCount}    " +
                    "${this@ArtistFragment.resources.getString(R.string.tracks)}: ${item.trackCount}"
            // This tag is the position guard that the cover subscription and image callbacks
            // compare against.
            holder.primaryView.setTag(R.id.position, position)

            if (coverCache[item.rowId] == null) {
                item.getCovers2().applySchedulers()
                        .subscribe(Consumer {
                            // If the holder was rebound to another position before the fetch
                            // finished, the result is dropped and not cached, so the row refetches
                            // on its next bind.
                            if (holder.primaryView.getTag(R.id.position) == position) {
                                coverCache[item.rowId] = it
                                bindCovers(it, holder, covers, coverSize)
                            }
                        })
            } else {
                bindCovers(coverCache[item.rowId]!!, holder, covers, coverSize)
            }

            // The play button listener set in createViewHolder reads this tag to know which row to
            // play.
            holder.playButton?.tag = position
        }

        // Marks the grid cell that contains the given view as activated
        override fun activateRow(view: View) {
            // The loop stops at the ancestor whose parent is the GridView; if it reaches a parent
            // that is not a ViewGroup, or null, nothing is activated.
            var v: View? = view
            while (v != null && v.parent !is GridView) {
                val p = v.parent
                if (p is ViewGroup) {
                    v = p
                } else {
                    v = null
                    break
                }
            }
            v?.isActivated = true
        }

        /**
         * Lays out one view per cover string, at most five since coverViews has five entries, then
         * rounds the outer corners of the first and last visible covers.
         */
        fun bindCovers(covers: List<String>, holder: ArtistViewHolder, coverViews: Array<SimpleDraweeView>, coverSize: Int) {
            covers.forEachIndexed { i, it ->
                val view = coverViews[i]
                val layoutParams = view.layoutParams as RelativeLayout.LayoutParams
                layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, 0)
                // Each cover first stretches to the parent width, then the branches below narrow
                // it.
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT

                val baseLeftMargin = (holder.cover5.layoutParams as RelativeLayout.LayoutParams).rightMargin
                val halfCoverSize = coverSize / 2
                // Covers step right by half a cover; with a base margin of 8 and coverSize 100,
                // cover i=2 gets a left margin of 8 + 2*50 = 108.
                val currLeftMargin = baseLeftMargin + i * halfCoverSize
                layoutParams.leftMargin = currLeftMargin

                // When fewer than five covers exist, the last one extends to the right edge,
                // keeping only the base right margin, so the row is filled.
                if (i == covers.size - 1 && covers.size < 5) {
                    // last image
                    layoutParams.rightMargin = (holder.cover5.layoutParams as RelativeLayout.LayoutParams).rightMargin

                    view.hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP)
                    // This marker string means the artist has no artwork for the slot, so the
                    // default icon is shown and no image is requested.
                    if (it == "#empty_track") {
                        view.visibility = View.VISIBLE
                        view.alpha = 1f
                        if (defaultIcon == 0) {
                            view.hierarchy.setPlaceholderImage(null)
                        } else {
                            view.hierarchy.setPlaceholderImage(defaultIcon, ScalingUtils.ScaleType.FIT_CENTER)
                        }
                        view.setImageURI(null as String?)
                        if (i != 0) view.hierarchy.setOverlayImage(null)
                    } else {
                        // The last cover is wider, so it is decoded at a larger size; with two
                        // covers and coverSize 100, the width is 100 * (1 + 2 * 0.5) = 200.
                        val width = coverSize * (1.0 + (4.0 - covers.size) * 0.5)
                        view.hierarchy.setPlaceholderImage(null)
                        val request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(it)).let {
                            it.setResizeOptions(ResizeOptions.forSquareSize(width.toInt()))
                        }.build()

                        view.visibility = View.VISIBLE
                        // The view stays transparent until the final image is set, so an old
                        // bitmap does not flash while the new one loads.
                        view.alpha = 0f
                        // The position is captured now and compared again in the callbacks, which
                        // may run after the holder has been rebound.
                        val position = holder.primaryView.getTag(R.id.position) as Int
                        val controller = Fresco.newDraweeControllerBuilder()
                                .setImageRequest(request)
                                .setControllerListener(object : BaseControllerListener<ImageInfo>() {
                                    override fun onFinalImageSet(id: String?, imageInfo: ImageInfo?, animatable: Animatable?) {
                                        if (holder.primaryView.getTag(R.id.position) as Int == position) {
                                            view.alpha = 1f
                                            if (imageShadow != null && i != 0) {
                                                (view.hierarchy).setOverlayImage(com.facebook.drawee.drawable.ScaleTypeDrawable(imageShadow, ScalingUtils.ScaleType.FIT_START))
                                            }
                                        }
                                    }

                                    // On failure the view is made visible with the default icon
                                    // and the shadow, the same way a loaded image would be.
                                    override fun onFailure(id: String?, throwable: Throwable?) {
                                        super.onFailure(id, throwable)
                                        if (holder.primaryView.getTag(R.id.position) as Int == position) {
                                            view.alpha = 1f
                                            if (defaultIcon == 0) {
                                                (view.hierarchy).setPlaceholderImage(null)
                                            } else {
                                                (view.hierarchy).setPlaceholderImage(defaultIcon, ScalingUtils.ScaleType.FIT_CENTER)
                                            }
                                            if (imageShadow != null && i != 0) {
                                                (view.hierarchy).setOverlayImage(com.facebook.drawee.drawable.ScaleTypeDrawable(imageShadow, ScalingUtils.ScaleType.FIT_START))
                                            }
                                        }
                                    }
                                })
                                .setOldController(view.controller)
                                .build()
                        view.controller = controller
                    }
                } else {
                    // Index 4 is only reached when all five covers exist; it keeps its
                    // MATCH_PARENT width and the margins from createViewHolder, so it fills to the
                    // right edge.
                    if (i != 4) {
                        layoutParams.width = coverSize

                        // With base 8 and half cover 50, cover i=1 gets a right margin of 8 + 3*50
                        // = 158, leaving room for the covers that overlap it.
                        layoutParams.rightMargin = baseLeftMargin + (4 - i) * halfCoverSize
                    }
                    if (it == "#empty_track") {
                        view.visibility = View.VISIBLE
                        view.alpha = 1f
                        if (defaultIcon == 0) {
                            view.hierarchy.setPlaceholderImage(null)
                        } else {
                            view.hierarchy.setPlaceholderImage(defaultIcon, ScalingUtils.ScaleType.FIT_CENTER)
                        }
                        view.setImageURI(null as String?)
                        if (i != 0) view.hierarchy.setOverlayImage(null)
                    } else {
                        view.hierarchy.setPlaceholderImage(null)
                        val request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(it)).let {
                            it.setResizeOptions(ResizeOptions.forSquareSize(coverSize))
                        }.build()

                        view.visibility = View.VISIBLE
                        view.alpha = 0f
                        val position = holder.primaryView.getTag(R.id.position) as Int
                        val controller = Fresco.newDraweeControllerBuilder()
                                .setImageRequest(request)
                                .setControllerListener(object : BaseControllerListener<ImageInfo>() {
                                    override fun onFinalImageSet(id: String?, imageInfo: ImageInfo?, animatable: Animatable?) {
                                        if (holder.primaryView.getTag(R.id.position) as Int == position) {
                                            view.alpha = 1f
                                            if (imageShadow != null && i != 0) {
                                                (view.hierarchy).setOverlayImage(com.facebook.drawee.drawable.ScaleTypeDrawable(imageShadow, ScalingUtils.ScaleType.FIT_START))
                                            }
                                        }
                                    }

                                    override fun onFailure(id: String?, throwable: Throwable?) {
                                        if (holder.primaryView.getTag(R.id.position) as Int == position) {
                                            view.alpha = 1f
                                            if (defaultIcon == 0) {
                                                (view.hierarchy).setPlaceholderImage(null)
                                            } else {
                                                (view.hierarchy).setPlaceholderImage(defaultIcon, ScalingUtils.ScaleType.FIT_CENTER)
                                            }
                                            if (imageShadow != null && i != 0) {
                                                (view.hierarchy).setOverlayImage(com.facebook.drawee.drawable.ScaleTypeDrawable(imageShadow, ScalingUtils.ScaleType.FIT_START))
                                            }
                                        }
                                    }
                                })
                                .setOldController(view.controller)
                                .build()
                        view.controller = controller
                    }
                }
                // Margins and width were changed on the existing layout params, so a layout pass
                // is requested for them to take effect.
                view.requestLayout()
            }
            // Fresco's radii order is top-left, top-right, bottom-right, bottom-left; a single
            // cover, or an empty list, rounds all four corners of coverViews[0].
            val params1 = RoundingParams()
            if (covers.size <= 1) {
                params1.setCornersRadii(cornerRadius, cornerRadius, cornerRadiusBottom, cornerRadiusBottom)
            } else {
                // With several covers, only the outer corners are rounded: the left corners of the
                // first cover and the right corners of the last.
                params1.setCornersRadii(cornerRadius, 0f, 0f, cornerRadiusBottom)

                val params2 = RoundingParams()
                params2.setCornersRadii(0f, cornerRadius, cornerRadiusBottom, 0f)
                coverViews[covers.size - 1].hierarchy.setRoundingParams(params2)
            }
            coverViews[0].hierarchy.setRoundingParams(params1)
        }

        /**
         * Hides all five covers and clears their rounding.
         */
        fun Array<SimpleDraweeView>.resetCovers() {
            val params = RoundingParams.fromCornersRadius(0f)
            forEach {
                it.visibility = View.INVISIBLE
                it.hierarchy.setRoundingParams(params)
            }
        }

        /**
         * Builds a row sized to the item width and sets every cover to the same square size with
         * overlapping margins.
         */
        override fun createViewHolder(viewType: Int, p: ViewGroup): ArtistViewHolder {
            val root = inflate(layoutResId, p)
            val holder = ArtistViewHolder(root)
            root.layoutParams?.width = width

            // Just below, coverSize is set to (width - 2 * margin) / 3; with a width of 316 and a
            // margin of 8, that is 100.
            val layoutParams1 = holder.cover1.layoutParams as ViewGroup.MarginLayoutParams?
            val layoutParams2 = holder.cover2.layoutParams as ViewGroup.MarginLayoutParams?
            val layoutParams3 = holder.cover3.layoutParams as ViewGroup.MarginLayoutParams?
            val layoutParams4 = holder.cover4.layoutParams as ViewGroup.MarginLayoutParams?
            val layoutParams5 = holder.cover5.layoutParams as ViewGroup.MarginLayoutParams?

            coverSize = (width - computeRightMargin(holder) * 2) / 3
            layoutParams1!!.width = coverSize
            layoutParams1.height = coverSize
            // A right margin of half a cover width lets the next cover overlap this one by half.
            layoutParams1.rightMargin = coverSize / 2
            layoutParams1.leftMargin = (holder.cover5.layoutParams as RelativeLayout.LayoutParams).rightMargin

            layoutParams2!!.width = coverSize
            layoutParams2.height = coverSize
            layoutParams2.leftMargin = (holder.cover5.layoutParams as RelativeLayout.LayoutParams).rightMargin
            layoutParams2.rightMargin = coverSize / 2

            layoutParams3!!.width = coverSize
            layoutParams3.height = coverSize
            layoutParams3.leftMargin = (holder.cover5.layoutParams as RelativeLayout.LayoutParams).rightMargin
            layoutParams3.rightMargin = coverSize / 2

            layoutParams4!!.width = coverSize
            layoutParams4.height = coverSize
            layoutParams4.leftMargin = (holder.cover5.layoutParams as RelativeLayout.LayoutParams).rightMargin
            layoutParams4.rightMargin = coverSize / 2

            layoutParams5!!.width = coverSize
            layoutParams5.height = coverSize
            layoutParams5.leftMargin = (holder.cover5.layoutParams as RelativeLayout.LayoutParams).rightMargin

            // A 150 ms fade is applied to each image as it appears.
            holder.cover1.hierarchy.setFadeDuration(150)
            holder.cover2.hierarchy.setFadeDuration(150)
            holder.cover3.hierarchy.setFadeDuration(150)
            holder.cover4.hierarchy.setFadeDuration(150)
            holder.cover5.hierarchy.setFadeDuration(150)

            // The listener reads the position tag at click time, so it stays correct after the
            // holder is rebound.
            if (holder.playButton != null) {
                holder.playButton.setOnClickListener {
                    actionController!!.handleMenuItem(R.id.itemPlayAll, holder.playButton.tag as Int)
                }
            }
            return holder
        }

        /**
         * Uses the artist's rowId as the adapter id for each position.
         */
        override fun getRowId(i: Int): Long {
            return items[i].rowId
        }
    }
}
