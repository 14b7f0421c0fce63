/*
 * Shows the playing queue in a sliding panel of MainActivity, as a drag-sortable list backed by a
 * QueueAdapter over PlayingService.audios. initView builds the header, the list's click,
 * long-click and drag-sort handling, and the "save as playlist" view. updateAdapter creates the
 * adapter on its first call and later only swaps its data. refresh, and through it the Observer
 * update, does nothing unless the panel is expanded or being dragged. While scroll tracking is on,
 * the list reports whether it sits at its top, so the sliding layout knows when a drag should move
 * the panel rather than scroll the list.
 */
package io.landaria.player.Fragments

import android.content.Intent
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.TouchDelegate
import android.view.View
import android.widget.AbsListView
import android.widget.TextView
import com.mobeta.android.dslv.DragSortController
import com.mobeta.android.dslv.DragSortListView
import io.dropp.player.R
import io.landaria.player.AbsMainActivity
import io.landaria.player.Adapters.AbsTrackAdapter
import io.landaria.player.Adapters.QueueAdapter
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Helpers.SystemBarTinter
import io.landaria.player.Services.PlayingService
import io.landaria.player.Utils.ThemeUtils
import io.landaria.player.menu.AppSettings
import io.landaria.player.menu.LocalSource
import java.util.Observable
import java.util.Observer

class QueueFragment : BaseFragment(), AbsMainActivity.ColorFilterCallback, Observer {
    override val layoutId: Int
        get() = R.layout.fragment_queue

    /**
     * Starts null, so the first updatePanelState call always acts. After that it holds the last
     * state that was reported, so the sliding layout is only told when that state changes.
     */
    private var lastScrollTop: Boolean? = null

    private var listView: DragSortListView? = null

    private var saveAsPlaylistView: TextView? = null

    /**
     * Built in initView. Until then it is null and applyColorFilter skips it.
     */
    private var dragController: com.mobeta.android.dslv.DragSortController? = null

    /**
     * Built lazily by updateAdapter and set back to null when scroll tracking is turned off.
     */
    private var adapter: QueueAdapter? = null

    /**
     * Observer callback. It refreshes without scrolling or touching the save button, and does
     * nothing while the panel is collapsed.
     */
    override fun update(observable: Observable?, o: Any?) {
        refresh(false, false, false)
    }

    fun updateSaveAsPlaylistButton() {
        val queueState = PlayingService.playingState
        val queueItem = queueState.item
        // The label reads "save as playlist" and is enabled when the queue was modified, comes
        // from a source other than LocalSource, or holds an item other than ALL_PLAYLISTS_ID.
        // Otherwise the queue title is shown as a disabled label, and the view is hidden when that
        // title is null.
        var showSaveAsPlaylistBtn = !PlayingService.playingState.isUnmodified || queueState.pluginId != LocalSource.pluginId
                || queueItem != AppSettings.ALL_PLAYLISTS_ID
        val text = if (showSaveAsPlaylistBtn)
            ThemeUtils.getString(R.string.save_as_playlist)
        else
            PlayingService.playingState.title

        saveAsPlaylistView!!.text = text
        saveAsPlaylistView!!.visibility = if (text == null) View.GONE else View.VISIBLE
        saveAsPlaylistView!!.isClickable = showSaveAsPlaylistBtn
        saveAsPlaylistView!!.isEnabled = showSaveAsPlaylistBtn
    }

    private fun updatePanelState(scrolledToTop: Boolean) {
        // Example: scrolling back from row 3 until row 0 is flush at the top flips the value from
        // false to true, so clearScrollableView runs once and further scroll events are ignored.
        if (lastScrollTop != scrolledToTop) {
            lastScrollTop = scrolledToTop
            if (scrolledToTop)
                mainActivity?.queueSlidingLayout?.clearScrollableView()
            else
                mainActivity?.queueSlidingLayout?.setScrollableView(listView!!, true, view, 0)
        }
    }

    fun refresh(refresh: Boolean, scrollToCurrent: Boolean, withSave: Boolean) {
        // The check is skipped while the panel is collapsed and not being dragged.
        if (!isPanelExpanded) {
            return
        }

        updateAdapter(refresh, scrollToCurrent, withSave)
        val queue = PlayingService.audios
        // INVISIBLE rather than GONE keeps the header's layout steady when the queue is empty.
        saveAsPlaylistView!!.visibility = if (queue.size() > 0) View.VISIBLE else View.INVISIBLE
    }

    private fun updateAdapter(refresh: Boolean, scrollToCurrent: Boolean, withSave: Boolean) {
        // The method does nothing while detached, because building the adapter needs the activity.
        if (!isNotAttached) {
            if (adapter == null) {
                // The first build sets the landscape layout and single selection. Later calls pass
                // fresh data and a new action controller to the existing adapter.
                adapter = QueueAdapter(PlayingService.audios, activity!!, PlayingService.audios.createActionController(this, false)!!).also {
                    it.isLandscape = true
                    it.singleSelection = true
                }

                listView!!.adapter = adapter
            } else {
                adapter!!.updateData(PlayingService.audios, PlayingService.audios.createActionController(this, false)!!)
            }

            if (refresh) {
                // Chooses a smooth scroll to the playing index, or otherwise the helper's plain
                // positioning.
                if (scrollToCurrent) {
                    AbsTracksFragment.smoothScrollTo(listView!!, PlayingService.index)
                } else {
                    AbsTracksFragment.scrollIfNeeded(listView!!, PlayingService.index)
                }
            }
            if (withSave) {
                updateSaveAsPlaylistButton()
            }
        }
    }

    fun initListView() {
        AppLogger.verbose("queue: initialize listview")
        // Runs a full update, with scrolling and the save button, and does not check whether the
        // panel is expanded.
        updateAdapter(true, false, true)
    }

    protected override fun initView(view: View, savedInstanceState: Bundle?) {
        super.initView(view, savedInstanceState)
        val round = GradientDrawable()

        round.setColor(ThemeUtils.resolveColor(R.attr.queue_background_color, activity!!))
        round.shape = GradientDrawable.RECTANGLE
        // GradientDrawable reads x/y radius pairs in the order top-left, top-right, bottom-right,
        // bottom-left, so only the top two corners are rounded, at 12dp.
        round.cornerRadii = ThemeUtils.dpToPx(12f).let { floatArrayOf(it, it, it, it, 0f, 0f, 0f, 0f) }
        view.findViewById<View>(R.id.linearBackground).setBackgroundDrawable(round)

        // The activity's top offset plus 5dp. The root's top padding pushes the panel content down
        // by this amount.
        val topOffset = mainActivity!!.topOffset + ThemeUtils.dpToPx(5)
        val headerView = view.findViewById<View>(R.id.viewQueueHeader)
        view.setPadding(0, topOffset, 0, 0)
        view.touchDelegate = TouchDelegate(Rect().also {
            it.top = topOffset
        }, headerView)

        listView = view.findViewById(android.R.id.list)
        saveAsPlaylistView = (view.findViewById<TextView>(R.id.textSaveAsPlaylist))
        saveAsPlaylistView!!
                .setOnClickListener { mainActivity?.saveQueueAsPlaylist() }

        headerView.setOnClickListener {
            mainActivity!!.queueSlidingLayout.toggle()
        }

        listView!!.apply {
            isFastScrollEnabled = false
            isVerticalScrollBarEnabled = false
            setOnItemClickListener { _, _, position, _ ->
                if (this@QueueFragment.adapter!!.isItemPlaying(position)) {
                    mainActivity!!.onCurrentItemClick()
                } else {
                    PlayingService.playOnSelect = true
                    mainActivity!!.playItem(position)
                }
            }
            // Passes the row's drag handle to the adapter for selection. Returning true consumes
            // the long press, so no click follows.
            setOnItemLongClickListener { _, v, position, _ ->
                this@QueueFragment.adapter!!.selectItem(position, v.findViewById(R.id.imageDrag))
                true
            }
        }
        // The adapter is passed as it is at this moment and may still be null. Drops move the item
        // through the activity's queue, and removals delete it there.
        dragController = AbsTracksFragment.createDragController(true, listView!!, adapter, object : DragSortListView.DragSortListener {
            override fun drop(from: Int, to: Int) {
                // The move runs through runWhileScrolling on the list.
                adapter?.runWhileScrolling(listView!!) {
                    mainActivity?.runOnQueue {
                        it.moveItem(from, to, true)
                    }
                }
            }

            override fun drag(from: Int, to: Int) {
                // nothing
            }

            override fun remove(which: Int) {
                mainActivity!!.runOnQueue { it.removeItem(which) }
            }
        }, R.id.imageDrag)!!.also {
            it.setRemoveEnabled(true)
            it.setRemoveMode(1)
        }
        // Applies the current filter once, then registers for later changes. The registration is
        // removed in onDestroyView.
        applyColorFilter(AbsMainActivity.colorFilter)
        mainActivity!!.addColorFilterCallback(this)
        // An empty listener makes the root clickable, so taps on the panel's padding are consumed
        // instead of reaching views behind it.
        view.setOnClickListener { }
        view.findViewById<TextView>(R.id.textPlayingNext).apply {
            val playingNextArrow = this@QueueFragment.resources.getDrawable(R.drawable.arrow_back_queue)
            val arrowTintColor = ThemeUtils.getThemeColorOrNull(R.attr.queue_arrow_tint_color, activity!!)
            // Tints only when the theme defines the attribute. SRC_ATOP keeps the arrow's shape
            // while recoloring it.
            if (arrowTintColor != null) {
                playingNextArrow.setColorFilter(arrowTintColor, PorterDuff.Mode.SRC_ATOP)
            }
            setCompoundDrawablesWithIntrinsicBounds(playingNextArrow, null, null, null)
        }

        absMainActivity?.systemBarTinter?.addViews(listOf(SystemBarTinter.createContent(view.findViewById<View>(R.id.viewQueueHeader), false, true, true, true),
                SystemBarTinter.createContent(view.findViewById<View>(android.R.id.list), true, true, true, true)))
    }

    fun setScrollTracking(scrollTracking: Boolean) {
        // Turning tracking off removes the listener, then drops the adapter and detaches it from
        // the list, so the next updateAdapter builds a new one.
        listView!!.setOnScrollListener(if (!scrollTracking) null else object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {

            }

            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                // At top means row 0 is first and either no rows exist or row 0's top is 0.
                // Example: row 0 scrolled up by 10px gives top -10, which is false.
                updatePanelState(listView!!.firstVisiblePosition == 0 && (listView!!.childCount == 0 || listView!!.getChildAt(0).top == 0))
            }
        })
        if (!scrollTracking && adapter != null) {
            AppLogger.verbose("queue: destroyVk list view")
            adapter = null
            listView!!.adapter = null
        }
    }

    /**
     * The filter argument is not used. Only the drag controller's settings are re-applied.
     */
    override fun applyColorFilter(colorFilter: ColorFilter?) {
        if (dragController != null) {
            AbsTracksFragment.applyDragHeight(dragController!!)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Guards the mainActivity call, which throws without an activity.
        if (activity != null) {
            mainActivity!!.removeColorFilterCallback(this)
        }
    }

    override fun onStart() {
        super.onStart()
        // Scrolls to the current item and updates the save button, but only when the panel is
        // open.
        refresh(true, false, true)
        val mainActivity = mainActivity
        listView!!.post {
            mainActivity!!.isAdsShown
        }

        // Scroll tracking starts only with an expanded panel. A collapsed panel keeps the list
        // from capturing drags.
        if (mainActivity!!.queueSlidingLayout.isExpanded()) {
            setScrollTracking(true)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The adapter's action controller handles results from screens it launched.
        PlaybackFragment.handleActivityResult(adapter!!.actionController, requestCode, resultCode, data)
    }

    /**
     * Also true mid-drag, so the list is filled while the user pulls the panel open.
     */
    private val isPanelExpanded: Boolean
        get() {
            val mainActivity = mainActivity
            return mainActivity != null && (mainActivity.queueSlidingLayout.isExpanded() || mainActivity.queueSlidingLayout.isDragging())
        }
}

// The track lists' scroll and drag helpers under the names the queue calls them by
private fun AbsTracksFragment.Companion.smoothScrollTo(view: AbsListView, index: Int) = scrollSmoothly(view, index)

private fun AbsTracksFragment.Companion.scrollIfNeeded(view: AbsListView, index: Int) = scrollToPosition(view, index)

private fun AbsTracksFragment.Companion.createDragController(enable: Boolean, listView: DragSortListView, adapter: AbsTrackAdapter?,
        listener: DragSortListView.DragSortListener, dragIconResId: Int) = setupDragSort(enable, listView, adapter, listener, dragIconResId)

/**
 * It forwards to applyDragColor, whatever this name says.
 */
private fun AbsTracksFragment.Companion.applyDragHeight(controller: DragSortController) = applyDragColor(controller)
