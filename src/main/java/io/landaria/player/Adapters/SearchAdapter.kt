/*
 * Shows search results as one list built from categories: each position is resolved with
 * SearchCategory.findItemAt into either a category title (no search item) or an item row, and an
 * optional load-more row is appended after them. Assigning categories moves a shared observer from
 * the old single-action result lists to the new ones, so changes to those audio lists refresh the
 * whole list. Audio items and other items are bound differently onto the same holder type. Tapping
 * an item asks its category for an action controller and marks the enclosing drag-sort row as
 * activated.
 */
package io.landaria.player.Adapters

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.TextView
import com.facebook.drawee.drawable.ScalingUtils
import com.mobeta.android.dslv.DragSortItemView
import io.dropp.player.R
import io.landaria.player.AbsMainActivity
import io.landaria.player.MainActivity
import io.landaria.player.Datas.RxSourceWrapper
import io.landaria.player.Datas.SearchCategory
import io.landaria.player.Datas.SingleActionCategory
import io.landaria.player.Datas.Item
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Datas.main.AbsAudios
import io.landaria.player.Fragments.SearchResultFragment
import io.landaria.player.Services.PlayingService
import io.landaria.player.Utils.albumOrUnknown
import io.landaria.player.Utils.ThemeUtils
import java.util.Observable
import java.util.Observer

class SearchAdapter(context: Context, view: AbsListView?, private val searchFragment: SearchResultFragment,
                    categories: List<SearchCategory<*, *>>)
    : AbsAudiosAdapter<SearchAdapter.SearchItemViewHolder>(context, null, view, false) {
    /**
     * Cleared whenever categories are replaced; isAllLoaded reports its inverse.
     */
    private var waiting = false

    var categories = categories
        set(value) {
            waiting = false
            categories.forEach {
                // Only single-action categories are observed, and their results must be AbsAudios
                // or the cast throws.
                if (it is SingleActionCategory) {
                    (it.results as AbsAudios).deleteObserver(dataObserver)
                }
            }
            field = value
            super.notifyDataSetChanged()
            value.forEach {
                if (it is SingleActionCategory) {
                    (it.results as AbsAudios).addObserver(dataObserver)
                }
            }
        }

    /**
     * Any notification from an observed results list redraws every row, not just the changed one.
     */
    private val dataObserver = object : Observer {
        override fun update(o: Observable?, arg: Any?) {
            this@SearchAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Captured from the third line by saveTextColor; while still null, resetTextColors leaves that
     * line's colour untouched.
     */
    private var textColors: ColorStateList? = null
    /**
     * Comes from the most recently created load-more row and is re-tinted with the accent filter
     * on each draw of that row and on applyTheme.
     */
    private var highlightDrawable: Drawable? = null
    /**
     * True when the theme leaves the attribute unresolved (id 0); title subtitles are then tinted
     * with the accent colour instead.
     */
    private val isDefaultTitleColor = ThemeUtils.resolveResourceId(R.attr.list_search_open_more_color, context) == 0
    var hasMore: Boolean = false
        set(value) {
            if (field == value) {
                return
            }
            field = value
            super.notifyDataSetChanged()
        }
    /**
     * The base class's suppressed flag hides the load-more row even when more results exist.
     */
    private val isExtraItemVisible: Boolean
        get() = !this.suppressed && this.hasMore

    override fun createViewHolder(position: Int, view: ViewGroup): SearchItemViewHolder {
        // The row layout comes from a theme attribute, so each theme may supply its own item
        // layout.
        val view2 = inflate(ThemeUtils.resolveResourceId(R.attr.list_search_item, context), view)
        val holder = SearchItemViewHolder(view2)
        configureImage(holder)
        return holder
    }

    override fun getViewTypeCount() = 3

    /**
     * With a base count of 7 and the extra row visible, this gives 8 and the extra row sits at
     * position 7.
     */
    override fun getCount() = super.getCount() + if (isExtraItemVisible) 1 else 0

    override fun getItemViewType(position: Int): Int {
        return when {
            // Checked first because the extra position lies past the category data that findItemAt
            // resolves.
            isExtraItem(position) -> 2
            // A null search item marks a category title row.
            SearchCategory.findItemAt(categories, position).searchItem == null -> 1
            else -> super.getItemViewType(position)
        }
    }

    override fun getView(i: Int, view1: View?, view: ViewGroup?): View {
        var view1 = view1
        if (isExtraItem(i)) {
            val ih: AbsListAdapter.ItemViewHolder
            // A fresh load-more row replaces the stored highlight drawable; mainActivity must be
            // set or this throws.
            if (view1 == null) {
                val pair = searchFragment.mainActivity!!.createLoadMoreItem(view)
                highlightDrawable = pair.second
                ih = AbsListAdapter.ItemViewHolder(pair.first)
            } else {
                // A recycled view must carry an ItemViewHolder tag or the cast throws.
                ih = view1.tag as AbsListAdapter.ItemViewHolder
            }

            highlightDrawable?.setColorFilter(AbsMainActivity.accentColorFilter)
            return ih.primaryView
        } else {
            val selectedCategoryHolder = SearchCategory.findItemAt(categories, i)
            return when {
                selectedCategoryHolder.searchItem == null -> {
                    val selectedCategory = selectedCategoryHolder.category
                    var holder: TitleViewHolder?
                    if (view1 == null || view1.tag !is TitleViewHolder) {
                        holder = TitleViewHolder(inflate(R.layout.item_search_title, view))

                        if (isDefaultTitleColor) {
                            holder.subTitle.setTextColor(AbsMainActivity.accentColor)
                        }

                        val background = ThemeUtils.resolveDrawable(R.attr.list_search_title_background, context)

                        holder.primaryView.setBackgroundDrawable(background)

                        view1 = holder.primaryView
                        view1.tag = holder
                    } else {
                        holder = view1.tag as TitleViewHolder
                    }

                    holder.title.text = selectedCategory.searchText
                    // The subtitle is shown only for categories whose isVisible flag is set.
                    holder.subTitle.visibility = if (selectedCategory.isVisible) View.VISIBLE else View.GONE
                    view1!!
                }
                else -> super.getView(i, view1, view)
            }
        }
    }

    override fun bindViewHolder(position: Int, holder: SearchItemViewHolder) {
        // The base bind runs first; the branches below then overwrite fields according to the
        // item's kind.
        super.bindViewHolder(position, holder)
        val selectedCategoryHolder = SearchCategory.findItemAt(categories, position)
        val searchItem = selectedCategoryHolder.searchItem
        when (searchItem) {
            is AbsAudio -> {
                holder.subTitleView.visibility = View.VISIBLE
                holder.dotsView?.visibility = View.VISIBLE
                bindCachedState(holder, searchItem)
                // The playing look needs both the same audio and this category's state matching
                // the playing state, so the same audio in another category is not highlighted.
                bindCoverImage(holder, searchItem, searchItem == PlayingService.currentAudio && selectedCategoryHolder.category.state == PlayingService.playingState, position, getResources2().getDimensionPixelOffset(R.dimen.list_search_item_height))
                val isLocal = selectedCategoryHolder.category.state.isLocal
                val searchResult = (selectedCategoryHolder.category as SingleActionCategory).results as AbsAudios
                // Fields are bound with the item's position inside its category, not its list
                // position.
                bindFields(holder, searchItem, isLocal, searchResult, selectedCategoryHolder.position)
                // The third line hides only when the album is empty and the year is 0; a nonzero
                // year is appended in parentheses after the album or the unknown-album label.
                if ((searchItem.album.isNullOrEmpty()) && searchItem.albumYear == 0) {
                    holder.thirdLine.visibility = View.GONE
                } else {
                    val yearText = if (searchItem.albumYear == 0) "" else " (${searchItem.albumYear})"
                    holder.thirdLine.visibility = View.VISIBLE
                    holder.thirdLine.text = albumOrUnknown(searchItem.album) + yearText
                }
            }
            else -> {
                // Non-audio items reuse the audio holder: album goes in the title, title in the
                // subtitle, genre in the third line, artist in the bitrate view.
                setHolderAlpha(holder, 1f)
                searchItem as Item
                holder.cachedView.visibility = View.INVISIBLE
                holder.titleView.text = searchItem.album
                holder.subTitleView.text = searchItem.title
                holder.subTitleView.visibility = if (searchItem.title.isNullOrEmpty()) View.GONE else View.VISIBLE
                holder.thirdLine.text = searchItem.genre
                holder.thirdLine.visibility = if (searchItem.genre.isNullOrEmpty()) View.GONE else View.VISIBLE
                holder.bitrateView.text = searchItem.artist
                // The item's position value is resolved as a theme attribute to pick the
                // placeholder image.
                holder.iconView.hierarchy.setPlaceholderImage(ThemeUtils.resolveResourceId(searchItem.position, context), ScalingUtils.ScaleType.CENTER_CROP)
                loadImage(RxSourceWrapper(searchItem.covers, false), holder, position, getResources2().getDimensionPixelSize(R.dimen.list_search_item_height), null)
                // The dots button is shown and clickable only for selectable items; its tag holds
                // the list position for the click handler.
                if (searchItem.isSelectable &&
                        (holder.dotsView != null)) {
                    holder.dotsView!!.visibility = View.VISIBLE
                    holder.dotsView!!.setOnClickListener(this)
                    holder.dotsView!!.tag = position
                } else {
                    holder.dotsView?.visibility = View.INVISIBLE
                }
                updateBackground(holder, position)
            }
        }
        // Both branches end with the row animation keyed by list position.
        animateItem(holder.primaryView, position)
    }

    override fun setHolderAlpha(holder: SearchItemViewHolder, alpha: Float) {
        super.setHolderAlpha(holder, alpha)
        // The third line fades with the rest of the row.
        holder.thirdLine.alpha = alpha
    }

    override fun selectItem(position: Int, view: View) {
        val selectedCategoryHolder = SearchCategory.findItemAt(categories, position)
        // Title rows have no item, so taps on them are ignored.
        val searchItem = selectedCategoryHolder.searchItem ?: return
        val category = selectedCategoryHolder.category
        actionController = category.getController(searchFragment)
        // Without a controller from the category, the tap does nothing.
        if (actionController != null) {
            this.stateToken = position
            (view.parent as View).setBackgroundResource(selectorBackground)

            // Walk up to the row's DragSortItemView and mark it as activated
            var parent: View? = view
            // Climbs until the direct parent is a DragSortItemView; reaching a non-ViewGroup
            // parent sets parent to null, so nothing is activated.
            while (parent!!.parent !is DragSortItemView) {
                val tempParent = parent.parent
                if (tempParent !is ViewGroup) {
                    parent = null
                    break
                }
                parent = tempParent
            }

            parent?.isActivated = true

            // The controller receives the item's position inside its category.
            invokeActionController(selectedCategoryHolder.position, view)
        }
    }

    override fun applyTheme(holder: SearchItemViewHolder) {
        super.applyTheme(holder)
        // The third line always takes the accent colour, unlike the title subtitle, which depends
        // on isDefaultTitleColor.
        holder.thirdLine.setTextColor(AbsMainActivity.accentColor)
        highlightDrawable?.setColorFilter(AbsMainActivity.accentColorFilter)
    }

    override fun saveTextColor(holder: SearchItemViewHolder) {
        super.saveTextColor(holder)
        // Only the most recently saved holder's colours are kept, shared across all rows.
        textColors = holder.thirdLine.textColors
    }

    override fun resetTextColors(holder: SearchItemViewHolder) {
        super.resetTextColors(holder)
        textColors?.let {
            holder.thirdLine.setTextColor(it)
        }
    }

    override val dataCount: Int
        get() = SearchCategory.countItems(categories)

    /** While the query is blank the screen waits for one; results end the wait. */
    fun setWaiting(waiting: Boolean) {
        this.waiting = waiting
        notifyDataSetChanged()
    }

    fun isAllLoaded(): Boolean = !waiting

    fun isExtraItem(position: Int): Boolean {
        // The extra row can only be the last position, and only while it is visible.
        return isExtraItemVisible && position == count - 1
    }

    class TitleViewHolder(v: View) : AbsListAdapter.ItemViewHolder(v) {
        /**
         * Both views are looked up once, when the holder is created for an inflated title row.
         */
        val title = v.findViewById<TextView>(R.id.textTitle)
        val subTitle = v.findViewById<TextView>(R.id.textSubTitle)
    }

    class SearchItemViewHolder(v: View) : AbsAudiosAdapter.ViewHolder(v, false) {
        /**
         * Adds the third text line to the audio holder; it is used for the album line or the
         * genre.
         */
        val thirdLine: TextView = v.findViewById(R.id.textThirdLine)
    }
}

/** The load-more row is the activity's wait indicator, shown while the search fetches more results. */
private fun MainActivity.createLoadMoreItem(parent: ViewGroup?) = createWaitIndicator(parent!!)
