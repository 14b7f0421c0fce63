/*
 * Shows the AbsAudios source of a DataHolder as track rows. It marks the row that PlayingService
 * is currently playing and supports multi-selection, drag mode and theme-driven extra icons.
 * startSelection creates a BooleanArray sized to the track count. toggleSelection then flips
 * single entries, keeps selectedCount up to date and restyles the row directly, and clearSelection
 * discards the array. createViewHolder may wrap each track row in a theme-provided parent layout
 * and pad its icons. Later binds use isNowPlaying to decide which rows count as playing.
 */
package io.landaria.player.Adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ListView
import io.dropp.player.R
import io.landaria.player.AbsMainActivity
import io.landaria.player.Datas.DataHolder
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Datas.main.AbsAudios
import io.landaria.player.Helpers.actioncontroller.ActionController
import io.landaria.player.Services.PlayingService
import io.landaria.player.Utils.ThemeUtils
import io.landaria.player.Utils.ViewUtils

abstract class AbsTrackAdapter(dataHolder: DataHolder<*>,
                                context: Context,
                                actionController: ActionController?,
                                listView: AbsListView?,
                                elementsColored: Boolean = false
) : AbsAudiosAdapter<AbsAudiosAdapter.ViewHolder>(context, actionController, listView, elementsColored) {
    /**
     * This is null whenever no selection is active. While a selection is active, entry i holds the
     * selected state of track i.
     */
    var selectedItems: BooleanArray? = null
        private set
    var dataHolder: DataHolder<*> = dataHolder
        private set
    var audios: AbsAudios<AbsAudio> = dataHolder.source as AbsAudios<AbsAudio>
        private set
    var selectedCount: Int = 0
        private set
    var singleSelection: Boolean = false
    /**
     * This value and the paddings are resolved once, from the holder passed to the constructor.
     * updateData does not recompute them.
     */
    private var hasAdditionalIcons = dataHolder.source.state.hasAdditionalIcons()
    private var iconPaddingLeft = 0
    private var iconMarginLeft = 0
    private var cachedPaddingRight = 0
    private var dotsPaddingRight = 0
    private var shifted: Boolean = false
    override val dataCount: Int
        get() = audios.size

    init {
        if (hasAdditionalIcons) {
            iconPaddingLeft = ThemeUtils.resolveDimension(R.attr.album_list_additional_icon_padding_left, context)
            iconMarginLeft = ThemeUtils.resolveDimension(R.attr.album_list_additional_icon_margin_left, context)
            cachedPaddingRight = ThemeUtils.resolveDimension(R.attr.album_list_additional_cached_padding_right, context)
            dotsPaddingRight = ThemeUtils.resolveDimension(R.attr.album_list_additional_dots_padding_right, context)
        }
    }

    fun clearSelection() {
        selectedItems = null
        selectedCount = 0
        notifyDataSetChanged()
    }

    override fun selectItem(position: Int, view: View) {
        super.selectItem(position, view)
        (view.parent as View).isActivated = true
    }

    /**
     * Acts only when dimmed is true and the view is not null. In landscape (shifted) it resets the
     * offset and opacity. Otherwise it moves the view 2 dp left and sets its opacity to 0.6.
     */
    protected fun setItemDimmed(text: View?, dimmed: Boolean) {
        if (dimmed && text != null) {
            if (shifted) {
                text.translationX = 0f
                text.alpha = 1f
            } else {
                text.translationX = (-ThemeUtils.dpToPx(2)).toFloat()
                text.alpha = .6f
            }
        }
    }

    /**
     * While a selection is active, the dots button stops taking clicks, so a tap on it does not
     * open the context menu.
     */
    protected fun bindAudio(holder: AbsAudiosAdapter.ViewHolder, position: Int, audio: AbsAudio) {
        if (holder.dotsView != null && selectedItems != null) holder.dotsView!!.isClickable = false
        bindCoverImage(holder, audio, isNowPlaying(audio, position), position, ThemeUtils.resolveDimension(R.attr.list_track_item_height, context))
    }

    open fun updateData(dataHolder: DataHolder<*>, actionController: ActionController?) {
        this.actionController = actionController
        this.dataHolder = dataHolder
        this.audios = dataHolder.source as AbsAudios<AbsAudio>
        notifyDataSetChanged()
    }

    /**
     * When singleSelection is off, a track counts as playing wherever it appears, as long as it
     * equals the item at PlayingService.index and the source state matches. If the same audio
     * occupies rows 2 and 7, both rows count as playing.
     */
    fun isNowPlaying(audio: AbsAudio?, position: Int): Boolean {
        val playingPos = PlayingService.index
        if (singleSelection && playingPos != position) return false

        return audios.state == PlayingService.playingState &&
                audio == PlayingService.audios.getItemOrNull(playingPos)
    }

    override fun isCachedAudio(audio: AbsAudio, state: Boolean): Boolean {
        return AbsAudio.isCachedAudio(audio, state, dataHolder.source.state)
    }

    fun setLandscape(landscape: Boolean) {
        shifted = landscape
        notifyDataSetChanged()
    }

    /**
     * When the theme gives a parent layout, the track row is inflated into that layout's
     * R.id.parent and added to it. The holder's primary view is then the wrapper and its secondary
     * view is the track row. Each extra padding or margin is applied only when it is not 0.
     */
    override fun createViewHolder(position: Int, parent: ViewGroup): ViewHolder {
        var parentContainer: View? = null
        if (hasAdditionalIcons) {
            val parentId = ThemeUtils.resolveResourceId(R.attr.playlist_top_list_item_track_parent, context)
            if (parentId != 0) {
                parentContainer = inflate(parentId, parent)
            }
        }
        val container = if (parentContainer != null) parentContainer.findViewById<ViewGroup>(R.id.parent) else parent
        var result = inflate(ThemeUtils.resolveResourceId(R.attr.list_item_track, context), container)
        if (parentContainer != null) container.addView(result)
        val viewHolder = ViewHolder(parentContainer ?: result, audios.state.isCatalog(), result)
        if (hasAdditionalIcons) {
            if (iconPaddingLeft != 0) with(ViewUtils) { viewHolder.iconView.addPadding(iconPaddingLeft, 0, 0, 0) }
            if (iconMarginLeft != 0) with(ViewUtils) { viewHolder.iconView.setMargins(iconMarginLeft, 0, 0, 0) }
            if (cachedPaddingRight != 0) with(ViewUtils) { viewHolder.cachedView.addPadding(0, 0, cachedPaddingRight, 0) }
            if (dotsPaddingRight != 0) with(ViewUtils) { viewHolder.dotsView.addPadding(0, 0, dotsPaddingRight, 0) }

        }
        configureImage(viewHolder)
        return viewHolder
    }

    /**
     * Requires startSelection to have created selectedItems, with position inside its bounds. When
     * a playing track is unselected, it keeps the now-playing background (tinted when
     * isSelectedColored) rather than the plain item background.
     */
    fun toggleSelection(position: Int, view: View) {
        selectedItems!![position] = !selectedItems!![position]
        val root = view.findViewById<View>(R.id.root)
        if (selectedItems!![position]) {
            selectedCount++
            root.setBackgroundResource(selectorBackground)
            root.isActivated = true
            if (isImageCachedColored) {
                root.findViewById<View>(R.id.imageCached)?.background?.clearColorFilter()
            }
        } else {
            selectedCount--
            if (isItemPlaying(position)) {
                val nowPlayingBackgroundDrawable = getResources2().getDrawable(selectedBackgroundColor)

                if (isSelectedColored) {
                    nowPlayingBackgroundDrawable.setColorFilter(AbsMainActivity.colorFilter)
                }

                root.setBackgroundDrawable(nowPlayingBackgroundDrawable)
                root.isActivated = true
            } else {
                if (isImageCachedColored) root.findViewById<View>(R.id.imageCached)?.background?.setColorFilter(AbsMainActivity.colorFilter)
                root.setBackgroundResource(itemBackground)
                root.isActivated = false
            }

        }
    }

    /**
     * toggleSelection marks the first track, and then the row views are rebound with the new
     * selection.
     */
    fun startSelection(position: Int, view: View) {
        selectedItems = BooleanArray(audios.size)
        for (i in selectedItems!!.indices) selectedItems!![i] = false
        toggleSelection(position, view)
        selectedCount = 1
        notifyDataSetChanged()
    }

    /**
     * The size check treats positions beyond the array as unselected. With 5 entries, position 5
     * returns false.
     */
    override fun isItemSelected(position: Int): Boolean {
        return super.isItemSelected(position) || selectedItems != null && selectedItems!!.size >= position + 1 && selectedItems!![position]
    }

    open fun getAudio(position: Int): AbsAudio = audios.getItem(position)

    fun getItemAt(position: Int): AbsAudio? = audios.getItemOrNull(position)

    fun isItemPlaying(position: Int): Boolean = audios.size > position && isNowPlaying(audios.getItem(position), position)

    /** While on, rows show their drag handle (DragSortListView drags by it). */
    var isDragMode: Boolean = false
        private set

    fun audios(): AbsAudios<AbsAudio> = audios

    fun data(): DataHolder<*> = dataHolder

    fun audiosCount(): Int = audios.size

    /** The playing row is found again on the next bind (isNowPlaying). */
    fun updatePlayingPosition() {
        notifyDataSetChanged()
    }

    fun setDragMode(enabled: Boolean) {
        isDragMode = enabled
        notifyDataSetChanged()
    }

    /** The list's own header views come first, then this adapter's header rows. */
    private fun listHeaderCount(): Int = (listView as? ListView)?.headerViewsCount ?: 0

    /** A header row of this adapter (list position, with the list's header views). */
    fun isSpecialItem(position: Int): Boolean = isHeaderPosition(position - listHeaderCount())

    /** The list position without this adapter's header rows. */
    fun getRealPosition(position: Int): Int = position - headerCount

    /** A long press starts the selection at that track. */
    fun showActions(position: Int, view: View) {
        startSelection(position, view)
    }

    /** Applies the dropped row's move, then redraws the rows the drop left in place. */
    fun runAfterDrop(listView: AbsListView?, action: () -> Unit) {
        action()
        listView?.invalidateViews()
    }

    /**
     * The drag handle is shown only in drag mode. It is hidden on every bind otherwise.
     */
    override fun bindViewHolder(position: Int, holder: AbsAudiosAdapter.ViewHolder) {
        super.bindViewHolder(position, holder)
        holder.dragView?.visibility = if (isDragMode) View.VISIBLE else View.GONE
    }
}
