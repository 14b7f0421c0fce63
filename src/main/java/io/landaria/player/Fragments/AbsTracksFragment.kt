/*
 * Base list screen for a list of tracks: it loads a state's tracks, shows them with an optional
 * playlist header, and starts playback or edits the play queue when rows are tapped, long-pressed
 * or dragged. Data comes from createDataObservable into onDataReceived and then bindData. bindData
 * attaches playlistObserver to the item list so that later changes redraw the header and rows.
 * Playback goes to the activity's playAudios when the list is not the active queue, or to
 * playFromQueue when it is. That choice compares this list's state with
 * PlayingService.playingState, the queue with PlayingService.audios, and the current track with
 * PlayingService.currentAudio and PlayingService.index. Drag-sort is switched on and off from the
 * options menu through a DragSortController that is non-null only while dragging is enabled.
 */
package io.landaria.player.Fragments

import android.content.Intent
import android.graphics.ColorFilter
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Parcelable
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import com.mobeta.android.dslv.DragSortController
import com.mobeta.android.dslv.DragSortListView
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import io.dropp.player.R
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.landaria.player.AbsMainActivity
import io.landaria.player.Activities.ShowCaseDialog
import io.landaria.player.Adapters.AbsListAdapter
import io.landaria.player.Adapters.AbsTrackAdapter
import io.landaria.player.App
import io.landaria.player.Datas.BaseData
import io.landaria.player.Datas.DataHolder
import io.landaria.player.Datas.args.ArgsBuilder
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Datas.main.AbsAudios
import io.landaria.player.Datas.states.AbsState
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Helpers.actioncontroller.ActionController
import io.landaria.player.Helpers.actioncontroller.TracksActionModeCallback
import io.landaria.player.MainActivity
import io.landaria.player.Services.PlayingService
import io.landaria.player.Utils.ColorUtils
import io.landaria.player.Utils.ImageUtils
import io.landaria.player.Utils.RxUtils
import io.landaria.player.Utils.ThemeUtils
import io.landaria.player.Utils.ToastUtils
import io.landaria.player.Utils.ViewUtils
import java.util.ArrayList
import java.util.Observer
import java.util.concurrent.Callable
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

abstract class AbsTracksFragment<STATE : AbsState<*>, ADAPTER : AbsTrackAdapter> : AbsListFragment<STATE, ADAPTER, DataHolder<*>>(), DragSortListView.DragSortListener {
    protected var scrollPending: Boolean = false

    /**
     * Non-null only while drag-sort is enabled; onCreateOptionsMenu, toggleDragSort and
     * toggleDragSortHint read its nullness as the on/off flag.
     */
    private var dragController: DragSortController? = null
    /**
     * Read from the "scrollitem" preference in onViewInitialized; when false, selectItem refreshes
     * rows but never scrolls to the playing track.
     */
    private var scrollItemOnStart: Boolean = false

    /**
     * Icon of the drag menu item, kept only while dragging is active and the theme asks for a
     * tinted icon, so onChangeColor can recolor it.
     */
    private var dragIconDrawable: Drawable? = null
    private var coloredDragIcon: Boolean = false

    /**
     * Header row added to the list for BaseData; null when no header is attached, and cleared
     * again in onDestroyView and when non-playlist data arrives.
     */
    private var headerView: View? = null

    /**
     * Shadow view found in the list once the view is laid out; non-null also marks that the scroll
     * listener that drives the toolbar shadow is installed.
     */
    private var shadowView: View? = null

    /**
     * Subscription for the header cover load; bindHeader disposes it before starting a new load so
     * an older result cannot overwrite a newer cover.
     */
    private var loadDisposable2: Disposable? = null

    private var topImageSize: Int = 0
    private var shuffleColored: Boolean = false

    private var hideActionBarShadow: Boolean = false
    /**
     * True once the playback hint was shown or never needs showing; it starts true when the stored
     * flag is set or hints are disabled.
     */
    private var dragShowCaseShown: Boolean = false
    /**
     * Set false in onCreate on a cold start, so the first onStart only flips it and each later
     * onStart reselects the playing row.
     */
    private var wasStarted: Boolean = false

    /**
     * Created lazily from the state in onViewInitialized or onCreateOptionsMenu; the many !! uses
     * below assume one of those has already run.
     */
    protected var actionController: TracksActionModeCallback? = null
        private set

    override val eventBusEnabled: Boolean = true
    /**
     * Non-null only when the loaded data is a BaseData, which is the only kind that gets a header.
     */
    private val playlistData: BaseData<*>?
        get() = this.dataViewModel.value as? BaseData<*>

    /**
     * Fetches the header's holder back from the header view's tag; null when no header exists.
     */
    private val headerHolder: TracksHolder?
        get() = this.headerView?.tag as? TracksHolder

    /**
     * The screen counts as ready when its state is the one the player is currently playing.
     */
    override fun isReady(): Boolean
        = this.state == PlayingService.playingState

    /**
     * True when this list's state is playing, the queue is not empty and the state can be saved as
     * a playlist; in that case data comes straight from the live queue.
     */
    protected val isQueueFromThisList: Boolean
        get() = state == PlayingService.playingState && PlayingService.audios.size > 0 && state.canSaveAsPlaylist()

    /**
     * Recomputes toolbar shadow visibility from the shadow view's position relative to the
     * toolbar; does nothing before a shadow view has been captured.
     */
    private fun checkActionBarShadowVisibility() {
        if (shadowView == null) {
            return
        }
        val activity = mainActivity ?: return
        val toolbarView = activity.actionBarView() ?: return

        ViewUtils.setVisibilityByPosition(toolbarView, shadowView!!, {
            mainActivity?.setToolbarShadowVisibility(it)
        })
    }

    private fun checkActionBarShadowVisibilityOnScroll() {
        // Falls back to the list's topPanelShadow view when none is stored yet; returns quietly if
        // neither exists or there is no toolbar.
        val shadowView = this.shadowView ?: (listView?.findViewById<View>(R.id.topPanelShadow) ?: return)
        val toolbarView = mainActivity?.actionBarView() ?: return

        val check = {
            ViewUtils.setVisibilityByPosition(toolbarView, shadowView, {
                mainActivity?.setToolbarShadowVisibility(it)
            })
        }

        // Installs the scroll listener only on the first successful call, because storing
        // shadowView right here blocks a second install; ListView keeps one scroll listener, so
        // this replaces any earlier one.
        if (this.shadowView == null) {
            this.shadowView = shadowView

            listView!!.setOnScrollListener(object : AbsListView.OnScrollListener {
                override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
                }

                override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                    check.invoke()
                }
            })
        }

        // Runs once immediately so the shadow is correct before the user scrolls.
        check.invoke()
    }


    /**
     * Registered on the current item list in bindData; any change to the list refreshes the
     * playlist header texts and cover and redraws all rows.
     */
    private val playlistObserver = Observer { _, _ ->
        playlistData?.let { addOrUpdatePlaylistHeader(it) }
        (adapter as AbsTrackAdapter?)?.notifyDataSetChanged()
    }

    /**
     * Inflates the theme's playlist header layout with the list as parent but without attaching
     * it, since addOrUpdatePlaylistHeader adds it as a list header itself.
     */
    open fun createHeaderHolder(): TracksHolder {
        val inflater = layoutInflater
        val playlistTopLayoutResId = ThemeUtils.resolveResourceId(R.attr.playlist_top_layout, context!!)
        val view = inflater.inflate(playlistTopLayoutResId, listView, false)

        return TracksHolder(view)
    }

    /**
     * Maps a queue index to a list row; the identity here is overridden where rows do not match
     * queue positions one to one.
     */
    protected open fun adjustPosition(posPlaying: Int) = posPlaying

    /**
     * When false, an empty result shows the normal content instead of the "nothing found" layout.
     */
    protected open fun showsNothingFound(): Boolean {
        return true
    }

    protected abstract fun createAdapter(se: DataHolder<*>): ADAPTER

    /**
     * Reads header image size and shuffle tint flag from the theme; skipped when detached, leaving
     * earlier values.
     */
    private fun loadHeaderDimensions() {
        if (context != null) {
            topImageSize = ThemeUtils.resolveDimension(R.attr.playlist_top_image_size, context!!)
            shuffleColored = ThemeUtils.resolveBoolean(R.attr.playlist_top_button_shuffle_colored, context!!)
        }
    }

    /**
     * Only acts when the adapter shows the very same queue object the player uses (reference
     * equality), then marks the playing row and jumps to it.
     */
    protected fun setSelectionIfNecessary() {
        val indexToScroll = adjustPosition(PlayingService.index)
        AppLogger.verbose("scroll: setSelectionIfNecessary indexToScroll = $indexToScroll")
        if (adapter != null) {
            if ((adapter as AbsTrackAdapter).audios() === PlayingService.audios) {
                (adapter as AbsTrackAdapter).updatePlayingPosition()
                scrollToPosition(listView!!, indexToScroll)
            }
        }
    }

    /**
     * Starts playback at a random track of this list; with an empty adapter it does nothing, not
     * even starting the service.
     */
    fun playShuffled() {
        if ((adapter?.count ?: 0) > 0) {
            val totalCount = (adapter as AbsTrackAdapter).count
            // The current queue index is handed to randomPosition only when this list equals the
            // playing queue; otherwise -1 is passed.
            val randomStartPositions = if ((adapter as AbsTrackAdapter).audios() == PlayingService.audios)
                PlayingService.index
            else
                -1

            val startPos = PlayingService.randomPosition(totalCount, randomStartPositions)

            val state = (adapter as AbsTrackAdapter).audios()
            val audio = (adapter as AbsTrackAdapter).getAudio(startPos)

            val activity = mainActivity
            // Online tracks that cannot be played here only produce a toast, but the service start
            // below still runs.
            if (audio.isOnline() && !AbsAudio.canPlay(audio, false, this.state)) {
                ToastUtils.show(audio.unavailableMessage())
            } else {

                // If this list is the playing state, the track is first tried at the same queue
                // index, e.g. startPos 3 matching audios[3], and otherwise searched with
                // positionOf; any other state yields -1.
                val queuePos = if (state.state() == PlayingService.playingState) {
                    if (startPos < PlayingService.audios.size && PlayingService.audios[startPos] == audio)
                        startPos
                    else
                        PlayingService.audios.positionOf(audio)
                } else -1

                // A queue hit reuses the existing queue with playOnSelect set; a miss replaces
                // playback with this list starting at startPos.
                if (queuePos >= 0) {
                    PlayingService.playOnSelect = true
                    activity?.playFromQueue(queuePos)
                } else {
                    activity?.playAudios(state, startPos, false, true, true)
                }
            }

            // Starts the service with the ".shuffle" action when it is not yet running.
            if (!PlayingService.isRunning) {
                this.activity?.startService(Intent(this.activity, PlayingService::class.java).setAction(".shuffle"))
            }
        }
    }

    /**
     * Flips drag mode: the old controller stops sorting first, then a null controller means enable
     * and a present one means disable, leaving dragController null afterwards.
     */
    protected fun toggleDragSort() {
        dragController?.setSortEnabled(false)
        val enable = dragController == null
        val view = listView as DragSortListView
        dragController = setupDragSort(enable, view, adapter as AbsTrackAdapter?,
                this, R.id.imageIcon)
    }


    /**
     * Returns the live queue through CurrentAudiosSupplier when this list is the playing queue, so
     * the screen shows the player's own list; otherwise the state loads its data.
     */
    override fun createDataObservable(): Observable<DataHolder<*>> {

        AppLogger.debug("sort: mainTask AbsTracksFragment: state = $state, is current state = ${this.state == PlayingService.playingState}")
        return if (isQueueFromThisList)
            Observable.fromCallable<DataHolder<*>>(CurrentAudiosSupplier)
        else state.loadData()

    }

    override fun drag(from: Int, to: Int) {
    }

    /** A row's menu acts on the audios the list shows. */
    override fun createActionController(data: DataHolder<*>): ActionController? = data.items().createActionController(this, true)

    /**
     * Forwards results to the action controller, which must already exist by the time any result
     * can arrive.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        actionController!!.onActivityResult(requestCode, resultCode, data)
    }

    /** Plays the row at a list position, while this page still shows the list (state item) it was picked from. */
    fun playFromList(position: Int, item: Int) {
        if (state.item == item) playItem(position, false)
    }

    /**
     * Position is a raw list position; header rows are subtracted to get the track index, e.g.
     * position 3 with one header gives index 2.
     */
    protected fun playItem(position: Int, fromClick: Boolean) {
        val listView = listView as ListView?
        val index = position - (listView?.headerViewsCount ?: 0)

        val tracksAdapter = adapter as AbsTrackAdapter? ?: return
        val audio = tracksAdapter.getItemAt(index) ?: return
        val se = (adapter as AbsTrackAdapter).audios()

        val activity = mainActivity

        // Unplayable online tracks stop here with a toast, before any playback state changes.
        if (audio.isOnline() && !AbsAudio.canPlay(audio, false, state)) {
            ToastUtils.show(audio.unavailableMessage())
            return
        }

        // Tapping the track that is already playing, from the same state, toggles pause instead of
        // restarting it.
        if (audio == PlayingService.currentAudio && PlayingService.playingState == se.state()) {
            activity!!.playPause()
        } else {
            // Same lookup as in playShuffled: try the queue at the same index, then search it, and
            // only when this list's state is the playing one.
            val queuePosition = if (se.state() == PlayingService.playingState) {
                if (index < PlayingService.audios.size && PlayingService.audios[index] == audio)
                    index
                else {
                    PlayingService.audios.positionOf(audio)
                }
            } else -1

            if (queuePosition >= 0) {
                PlayingService.playOnSelect = true
                activity?.playFromQueue(queuePosition)
            } else {
                activity?.playAudios(se, index, false, true, true)
            }

            // The sliding-panel hint is shown at most once, only for real clicks, while hints are
            // enabled and the panel is collapsed; the stored flag keeps it from returning in later
            // sessions.
            if (App.instance.isPlaybackHintEnabled() && fromClick && !dragShowCaseShown) {
                val activityInner = mainActivity
                if (activityInner != null && !activityInner.isPanelExpanded()) {
                    if (mainActivity?.playbackFragment() != null) {
                        App.preferences.edit().putBoolean(WAS_CLICKED_KEY, true).apply()
                        mainActivity?.playbackFragment()!!.setHintShown(true)
                    }

                    dragShowCaseShown = true
                    // Delayed by 150 ms after playback starts; the activity is looked up again
                    // inside because it may be gone by then.
                    mainActivity?.handler?.postDelayed({ mainActivity?.slidingPanel()?.showHint() }, 150)
                }
            }
        }
    }

    /**
     * Reapplies the new accent color to rows, the drag icon, the drag float-view background and
     * the shuffle button.
     */
    override fun onChangeColor(colorFilter: ColorFilter?) {
        super.onChangeColor(colorFilter)
        (adapter as AbsTrackAdapter?)?.notifyDataSetChanged()

        dragIconDrawable?.colorFilter = colorFilter

        dragController?.let { applyDragColor(it) }

        headerHolder?.let { applyShuffleColor(it) }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // Stops after the parent's items are added when the fragment is not attached, since the
        // steps below need arguments, context and activity.
        if (isNotAttached) {
            return
        }

        val bundle = arguments
        // Re-reads the state from the arguments on each menu build.
        this.state = bundle!!.getParcelable<Parcelable>("extra.state")!! as STATE

        inflater.inflate(R.menu.bar_help, menu)
        // The drag toggle appears only for draggable states and not while an action mode is
        // running; its title and icon show the opposite of the current drag mode.
        if (this.state.isDraggable() && mainActivity?.currentActionMode() == null) {
            val menuItem: MenuItem
            if (dragController == null) {
                menuItem = menu.add(0, R.id.itemEnableDrag, 10, getString(R.string.tap_to_drag))
            } else {
                menuItem = menu.add(0, R.id.itemEnableDrag, 10, getString(R.string.tap_to_disable_drag))
            }

            val dragIconResId = if (dragController == null)
                R.attr.action_bar_icon_drag
            else
                R.attr.action_bar_icon_drag_active
            menuItem.setIcon(ThemeUtils.resolveDrawable(dragIconResId, activity!!))

            // With a tinted theme, the icon is kept and tinted only while drag mode is on; turning
            // drag off drops the reference so onChangeColor no longer touches it.
            if (coloredDragIcon) {
                if (dragController != null) {
                    dragIconDrawable = menuItem.icon
                    dragIconDrawable?.setColorFilter(AbsMainActivity.colorFilter)
                } else {
                    dragIconDrawable = null
                }
            }

            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }

        // The action controller may not exist yet if the menu is built before onViewInitialized.
        if (actionController == null) {
            actionController = this.state.createActionModeCallback(this)
        }
        actionController!!.onCreateMenu(menu, inflater)

        if (this.state.canSaveAsPlaylist()) {
            // Added hidden at order 9; it is made visible elsewhere by whoever finds this id in
            // the menu.
            val textSaveAsPlaylist = menu.add(0, R.id.textSaveAsPlaylist, 9,
                    ThemeUtils.getString(R.string.save_as_playlist))
                    .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER)
                    .setVisible(false)

            val playlistIcon = ThemeUtils.resolveDrawable(R.attr.action_bar_icon_to_playlist, requireContext())
            textSaveAsPlaylist.setIcon(playlistIcon)
        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Posted so the list has laid out its children before the shadow view is searched for and
        // positioned.
        listView!!.post { checkActionBarShadowVisibilityOnScroll() }
    }

    /**
     * Header handling runs before the parent call so the header is attached or removed before the
     * parent handles the new data.
     */
    override fun onDataReceived(data: DataHolder<*>, onCreateCall: Boolean, hasDDData: Boolean) {
        if (data is BaseData<*>) {
            addOrUpdatePlaylistHeader(data)
        } else if (headerView != null) {
            val lv = listView as ListView
            lv.removeHeaderView(headerView)
            headerView = null
        }

        super.onDataReceived(data, onCreateCall, hasDDData)

        // Empty data hides the header rather than removing it, so it can be shown again without
        // being rebuilt.
        if (data.items().size == 0) {
            headerView?.visibility = View.INVISIBLE
            if (showsNothingFound()) {
                showWaitIndicatorOrRun { showEmptyLayout(R.string.nothing_found, state.emptyHint()) }
            } else {
                showContent(data)
            }
        } else {
            // Only non-empty data may restore or take over the player's queue.
            maySetGlobalAudios(data.items(), hasDDData)
            showContent(data)
        }

        // Posted again because a new header or new rows change where the shadow view sits.
        listView!!.post { checkActionBarShadowVisibilityOnScroll() }

    }

    /**
     * Chooses among three cases: empty queue, this list already is the queue, or the playing state
     * relates to this one and the current track is in this list.
     */
    protected open fun maySetGlobalAudios(audios: AbsAudios<*>, afterCreate: Boolean) {
        AppLogger.verbose("sfragment fromSearch = " + arguments!!.getBoolean("extra.from_search", true) + " prevFragmentInSearch = " + PlayingService.playingState.isInSearch() + " afterCreation = " + afterCreate + " audiosSize =" + PlayingService.audios.size)

        var isCurrentAudios: Boolean? = null
        // With an empty queue, playback is restored from the saved position. The saved seek
        // ("Landaria.CurTime") applies only when the saved track was found. Otherwise play starts
        // at 0 with seek 0.
        if (PlayingService.audios.size == 0 && isSupportPullToRefresh) {
            AppLogger.debug("#QueueShuffle maySetGlobalAudios: scrollToTrackFromPref")
            var posPlaying = PlayingService.findAudioPosition(audios)
            val seek = if (posPlaying >= 0) App.preferences.getInt("Landaria.CurTime", 0) else 0
            if (posPlaying < 0) {
                posPlaying = 0
            }
            // Restores the player from this list without starting playback; if the saved track is
            // not found, posPlaying becomes 0 and seek 0.
            mainActivity?.playAudios(audios, posPlaying, false, null, false, seek)

            toggleDragSortHint()
            listView?.post {
                scrollToPosition(listView!!, adjustPosition(posPlaying))
            }
        } else {
            // Compared with equality, not identity, so an equal list loaded again also counts as
            // the current queue.
            isCurrentAudios = audios == PlayingService.audios
            // The queue is kept as is; only scroll and the playback views are refreshed, and the
            // ServiceContent event tells subscribers the queue and index.
            if (isCurrentAudios && PlayingService.playingState.isEditableInPlace()) {
                AppLogger.debug("#QueueShuffle maySetGlobalAudios: restoreTrackScroll")
                mainActivity?.restoreTrackScroll()

                EventBus.getDefault().post(PlayingService.ServiceContent(audios, PlayingService.index))
                mainActivity?.refreshPlaybackViews()
            } else if ((this.state == PlayingService.playingState || PlayingService.playingState.parentState() != null) && PlayingService.playingState.isEditableInPlace()) {
                AppLogger.debug("#QueueShuffle maySetGlobalAudios: 4")
                val audio = PlayingService.currentAudio
                var index = -1
                var newProgress = 0
                if (audio != null) {
                    val count = audios.size
                    // Linear search for the current track; the saved play time is used only when
                    // it is found, otherwise nothing is played or scrolled.
                    for (i in 0 until count) {
                        if (audios[i] == audio) {
                            index = i
                            newProgress = App.preferences.getInt("Landaria.CurTime", 0)
                            break
                        }
                    }
                }
                if (index >= 0) {
                    mainActivity?.playAudios(audios, index, false, true, false, newProgress, false)
                    // Delayed 100 ms so the list has taken the new queue before scrolling.
                    listView?.postDelayed({
                        scrollToPosition(listView!!, adjustPosition(index))
                    }, 100)
                }
            }
        }

        // isCurrentAudios stays null in the empty-queue branch, so the comparison is made again
        // here; a freshly created list then jumps to the playing row.
        if (afterCreate && (isCurrentAudios ?: (audios == PlayingService.audios))) {
            listView?.post { scrollToPosition(listView!!, adjustPosition(PlayingService.index)) }
        }
    }

    /**
     * Tints the shuffle button background only when the theme asks for it; a button without a
     * background is left alone.
     */
    protected open fun applyShuffleColor(holder: TracksHolder) {
        if (shuffleColored) {
            val drawable = holder.shuffleButton.background
            drawable?.colorFilter = AbsMainActivity.colorFilter
        }
    }

    /**
     * Bound once when the header is created; later data changes reuse the same listener, which
     * calls playShuffled on whatever the adapter shows.
     */
    protected open fun bindHeaderClick(holder: TracksHolder, data: BaseData<*>) {
        holder.shuffleButton.setOnClickListener { playShuffled() }
        holder.shuffleButton.visibility = View.VISIBLE

        applyShuffleColor(holder)
    }

    /**
     * Texts and cover can be updated separately; the cover load is tied to the fragment's
     * ON_DESTROY event and a failed load is only logged.
     */
    protected open fun bindHeader(holder: TracksHolder, data: BaseData<*>, updateCover: Boolean, updateTexts: Boolean) {
        if (updateTexts) {
            ImageUtils.setTextOrHide(holder.textName, data.subtitle)
            holder.textInfo.text = data.description
        }
        if (updateCover) {
            loadDisposable2?.dispose()
            loadDisposable2 = RxUtils.applySchedulers(data.covers)
                    .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                    .subscribe({ urls ->
                        val defaultIcon = holder.defaultIcon
                        // With no cover URLs the theme's default image is shown; with any URL the
                        // default icon is hidden and the covers are loaded into the holder.
                        defaultIcon.visibility = if (urls.isEmpty()) {
                            holder.defaultIcon.setImageResource(ThemeUtils.resolveResourceId(data.defaultImage, context!!))
                            View.VISIBLE
                        } else View.GONE

                        CoverLayoutHelper.loadCovers(topImageSize, urls, holder.coverHolder, context!!, data.backgroundAttr)

                    }, LogError)
        }
    }

    /**
     * On load failure the header is hidden but kept attached.
     */
    override fun onLoadError(error: Throwable) {
        super.onLoadError(error)
        headerView?.visibility = View.INVISIBLE
    }

    /**
     * After a refresh only the texts are always rebound; the cover is reloaded only when hasDDData
     * is true.
     */
    override fun onNeedToRefresh(isLongRefresh: Boolean, hasDDData: Boolean, refreshCode: Int?, needScrollTo: ArrayList<Int>?) {
        super.onNeedToRefresh(isLongRefresh, hasDDData, refreshCode, needScrollTo)

        val data = playlistData
        if (data != null) addOrUpdatePlaylistHeader(data, hasDDData, false)
    }

    /**
     * The move is applied after the adapter finishes its drop; editable-in-place states change the
     * shown list directly, others change the player's queue through the activity.
     */
    override fun drop(from: Int, to: Int) {
        if (state.isEditableInPlace()) {
            val adapter = adapter as AbsTrackAdapter?
            adapter?.runAfterDrop(listView) {
                (this@AbsTracksFragment.adapter as AbsTrackAdapter?)?.audios()?.moveItem(from, to, true)
            }
        } else {
            val adapter = adapter as AbsTrackAdapter?
            adapter?.runAfterDrop(listView) {
                mainActivity?.editQueue {
                    it.moveItem(from, to, true)
                }
            }
        }
    }

    /**
     * Runs after the view exists: it creates the action controller, reads the scroll and hint
     * preferences, attaches a header for data already present and hides the toolbar shadow when
     * the theme asks for it.
     */
    override fun onViewInitialized(view: View, savedInstanceState: Bundle?) {
        super.onViewInitialized(view, savedInstanceState)

        val bundle = arguments
        bundle!!.getBoolean("arg_animate_on_start_false", false)

        if (actionController == null) {
            actionController = state.createActionModeCallback(this)
        }

        scrollItemOnStart = App.preferences.getBoolean("scrollitem", true)

        // Reads true when the flag was never stored, so the hint appears only after the flag is
        // written false elsewhere and hints are enabled.
        dragShowCaseShown = App.preferences.getBoolean(WAS_CLICKED_KEY, true) || !App.instance.isPlaybackHintEnabled()

        val data = playlistData
        if (data != null) addOrUpdatePlaylistHeader(data)

        if (hideActionBarShadow) {
            mainActivity?.setToolbarShadowVisibility(View.INVISIBLE)
        }
    }

    /**
     * Creates the header the first time data has items and later only rebinds it; with no items an
     * existing header is hidden and none is created.
     */
    private fun addOrUpdatePlaylistHeader(data: BaseData<*>, updateCover: Boolean = true, updateTexts: Boolean = true) {
        if (data.items().size > 0) {
            val holder: TracksHolder
            if (headerView == null) {
                loadHeaderDimensions()

                holder = createHeaderHolder()
                headerView = holder.primaryView

                val listView = listView as ListView

                // Added as a non-selectable header, so every track row moves down by one, which is
                // why playItem and the scroll helpers add or subtract headerViewsCount.
                listView.addHeaderView(headerView, null, false)
                bindHeaderClick(holder, data)

            } else {
                holder = headerHolder!!
            }

            bindHeader(holder, data, updateCover, updateTexts)

            headerView!!.visibility = View.VISIBLE
        } else {
            headerView?.visibility = View.INVISIBLE
        }
    }

    /**
     * Moves playlistObserver from the old item list to the new one before anything else, so only
     * one list at a time notifies this screen.
     */
    override fun bindData(audios: DataHolder<*>) {

        if (adapter != null) {
            (adapter as AbsTrackAdapter).data().items().deleteObserver(playlistObserver)
        }
        audios.items().addObserver(playlistObserver)

        // The first bind creates the adapter and scrolls to the playing track; later binds swap
        // data into the same adapter with a fresh action controller.
        if (adapter == null) {
            adapter = createAdapter(audios)

            mainActivity?.let { if (it.shouldSkipListAnimation()) (adapter as? AbsListAdapter<*>)?.resetAnimation() }
            setSelectionIfNecessary()
            toggleDragSortHint()
        } else {
            val adapter = adapter as AbsTrackAdapter
            val set = audios.items().createActionController(this, true)
            adapter.updateData(audios, set!!)
        }

        subscribeTouchScrollListener()
    }

    /**
     * The drag toggle rebuilds the menu so its title and icon follow the new mode;
     * save-as-playlist falls through to the parent's result.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        if (id == R.id.itemHelp) {
            mainActivity!!.showShowCaseDialog(
                    if (state.isDraggable()) ShowCaseDialog.ShowCaseMode.StartUpListAndDrag
                    else ShowCaseDialog.ShowCaseMode.StartUpList
            )
            return true
        } else if (id == R.id.itemEnableDrag) {
            toggleDragSort()
            activity?.invalidateOptionsMenu()
            return true
        } else if (id == R.id.textSaveAsPlaylist) {
            mainActivity?.saveAsPlaylist()
        } else {
            // Any other id goes to the action controller, and reaches the parent only when the
            // controller does not handle it.
            if (actionController!!.onMenuItemClick(item)) {
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * On each progress update the playing row is marked again and may be scrolled into view;
     * ignored when detached.
     */
    override fun onProgress(progress: Int) {
        if (isNotAttached) {
            return
        }
        selectItem(true, PlayingService.index)
    }

    /**
     * Treats a range change as playing the row at position, with no click-only hint.
     */
    override fun onRangeChanged(position: Int, count: Int) {
        playItem(position, false)
    }

    /**
     * Reads the state from the arguments; scroll data is restored only for a fresh start, not when
     * recreated from saved state.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val args = arguments
        state = args!!.getParcelable<Parcelable>("extra.state")!! as STATE

        if (savedInstanceState == null) {
            restoreScrollPositionData(state)
        }

        val post = MainActivity.isColdStart()
        wasStarted = !post

        coloredDragIcon = ThemeUtils.resolveBoolean(R.attr.action_bar_icon_drag_active_colored, context!!)

        // The toolbar shadow can be hidden only for states with a top header, and only if the
        // theme asks for it.
        hideActionBarShadow = if (state.hasTopHeader())
            ThemeUtils.resolveBoolean(R.attr.playlist_top_hide_action_bar_shadow, context!!)
        else
            false
    }


    /**
     * Drops view-bound state: the header reference, the pending cover load, any action mode, the
     * list observer, and the toolbar shadow override.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        headerView = null

        loadDisposable2?.let { if (!it.isDisposed) it.dispose() }

        actionController?.finishActionMode()

        if (adapter != null) {
            (adapter as AbsTrackAdapter).data().items().deleteObserver(playlistObserver)
        }

        if (shadowView != null || hideActionBarShadow) {
            shadowView = null
            // Passing null as the visibility resets the toolbar shadow.
            mainActivity?.setToolbarShadowVisibility(null as Int?)
        }
    }

    /**
     * Redraws the rows when playback completes so the playing mark updates.
     */
    override fun onComplete() {
        (adapter as AbsTrackAdapter?)?.notifyDataSetChanged()
    }

    /**
     * A running action mode is closed first and consumes the back press; otherwise the parent
     * decides.
     */
    override fun onBackPressed(): Boolean {
        return actionController!!.finishActionMode() || super.onBackPressed()
    }

    /**
     * Special adapter rows and header rows are ignored; other taps either toggle selection in
     * action mode or play the track.
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
        val absTrackAdapter = adapter as AbsTrackAdapter?
        if (absTrackAdapter == null || !absTrackAdapter.isSpecialItem(position)) {
            if (isHeaderPosition(position)) {
                return
            }

            val truePosition = (adapter as AbsTrackAdapter).getRealPosition(position)

            if (actionController!!.isActive()) {
                // Selection uses the header-free index, while playItem receives the raw position
                // and subtracts headers itself.
                actionController!!.onTrackSelected(view, truePosition - (listView as ListView).headerViewsCount)
            } else {
                playItem(truePosition, true)
            }
        }
    }

    /**
     * Always consumes the long click; outside action mode it starts one and shows the row's
     * actions.
     */
    override fun onItemLongClick(parent: AdapterView<*>?, view: View, position: Int, id: Long): Boolean {
        val absTrackAdapter = adapter as AbsTrackAdapter?
        if (absTrackAdapter == null || !absTrackAdapter.isSpecialItem(position)) {
            if (!isItemPosition(position)) {
                return true
            }

            val truePosition = (adapter as AbsTrackAdapter).getRealPosition(position) - headerViewsCount()
            if (actionController!!.isActive()) {
                actionController!!.onTrackSelected(view, truePosition)
            } else {
                actionController!!.start()

                (adapter as AbsTrackAdapter).showActions(truePosition, view)
            }
        }
        return true
    }

    /**
     * Handled on the main thread; the ".license_resolved" message rechecks the toolbar shadow once
     * a shadow view exists.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onMessageReceived(s: ArgsBuilder) {
        if (s.name == ".license_resolved" && shadowView != null) {
            listView?.post { checkActionBarShadowVisibility() }
        }
    }

    /**
     * Skips the first start after a cold start; on every later start it refreshes the playing mark
     * without scrolling.
     */
    override fun onStart() {
        super.onStart()
        AppLogger.verbose("fragment: onStart, it was called before? = " + wasStarted)
        if (wasStarted) {
            selectItem(false)
        } else {
            wasStarted = true
        }
    }

    /**
     * Removal goes through the player's queue via the activity, and only when listType is not 0.
     */
    override fun remove(which: Int) {
        if (state.listType() != 0) {
            val activity = mainActivity
            activity!!.editQueue { audios -> audios.removeItem(which) }
        }
    }

    /**
     * Shows the drag tutorial once, only when drag mode is on and the list has more than 4 tracks,
     * then stores "case_drag_shown" so it never shows again.
     */
    protected fun toggleDragSortHint() {
        if (dragController != null && adapter != null) {
            if ((adapter as AbsTrackAdapter).audiosCount() > 4 && !App.preferences.getBoolean("case_drag_shown", false)) {
                val activity = mainActivity
                activity!!.showShowCaseDialog(ShowCaseDialog.ShowCaseMode.ListDrag)
                App.preferences.edit().putBoolean("case_drag_shown", true).apply()
            }
        }
    }

    /**
     * Nothing happens unless an adapter exists and index is within the queue; the scroll happens
     * only for a non-empty list equal to the queue with scrolling enabled, yet the rows are always
     * redrawn.
     */
    protected fun selectItem(withScroll: Boolean, index: Int = PlayingService.index) {
        if (adapter != null && PlayingService.audios.size > index) {
            if ((adapter as AbsTrackAdapter).count != 0) {
                if (PlayingService.audios == (adapter as AbsTrackAdapter).audios()) {
                    AppLogger.verbose("playback: scroll to current item in list, index = $index withScroll = $withScroll")
                    if (withScroll && scrollItemOnStart) {
                        val position = adjustPosition(index)
                        scrollSmoothly(listView!!, position)
                    }
                } else {
                    AppLogger.verbose("playback: doesn't scroll to item, because it is not a current list!")
                }
            } else {
                AppLogger.verbose("playback: doesn't scroll to item, because it is not a current list!")
            }
            (adapter as AbsTrackAdapter).notifyDataSetChanged()
        }
    }

    fun playFirst() {
        if ((adapter?.count ?: 0) > 0) {
            val audios = (adapter as AbsTrackAdapter).audios()
            val audio = (adapter as AbsTrackAdapter).getAudio(0)

            val activity = mainActivity
            if (audio.isOnline() && !AbsAudio.canPlay(audio, false, state)) {
                ToastUtils.show(audio.unavailableMessage())
            } else if (audio == PlayingService.currentAudio && PlayingService.playingState == audios.state()) {
                activity!!.playPause()
            } else {
                val queuePosition = if (audios.state() == PlayingService.playingState) {
                    if (PlayingService.audios.size > 0 && PlayingService.audios[0] == audio)
                        0
                    else
                        PlayingService.audios.positionOf(audio)
                } else -1

                if (queuePosition >= 0) {
                    PlayingService.playOnSelect = true
                    activity?.playFromQueue(queuePosition)
                } else {
                    activity?.playAudios(audios, 0, false, true, true)
                }
            }
        }
    }

    /**
     * Header views are looked up once; the non-null types make construction throw if the header
     * layout lacks any of these ids.
     */
    open class TracksHolder(view: View) : AbsListAdapter.ItemViewHolder(view) {
        val coverHolder: PlaylistListFragment.CoverHolder = PlaylistListFragment.CoverHolder(view)
        val textName: TextView = view.findViewById(R.id.textName)
        val textInfo: TextView = view.findViewById(R.id.textInfo)
        val shuffleButton: View = view.findViewById(R.id.buttonShuffle)
        val defaultIcon: ImageView = view.findViewById(R.id.imageIconDefault)
    }

    // Any drag speed above 0.75 is capped to 2.8
    object ScrollProfile : DragSortListView.DragScrollProfile {
        /**
         * Speeds up to 0.75 pass through unchanged, e.g. 0.5 returns 0.5; the 40000 value is then
         * always cut down by the return line.
         */
        override fun getSpeed(w: Float, t: Long): Float {
            var f = w
            if (f > 0.75f) {
                f = 40000f
            }

            return if (f >= 2.8f) 2.8f else f
        }
    }

    companion object {
        val WAS_CLICKED_KEY = "wasClicked"
        /**
         * How many rows outside the visible range a target may lie and still be scrolled to
         * smoothly.
         */
        val SCROLL_MARGIN = 14

        /**
         * Returns the same shared ScrollProfile object for every list.
         */
        private fun dragScrollProfile(): DragSortListView.DragScrollProfile = ScrollProfile

        /**
         * Clamps curTrackCenterPosition into position..lastChild-1, e.g. (0, 10, 12) gives 9 and
         * (0, 10, -2) gives 0.
         */
        fun clampPosition(position: Int, lastChild: Int, curTrackCenterPosition: Int) =
                (if (curTrackCenterPosition < position) position else if (curTrackCenterPosition >= lastChild) lastChild - 1 else curTrackCenterPosition)


        /**
         * Enabling wires a new controller as float-view manager, touch listener and sort handler
         * with removal off; disabling only turns drag off and detaches the listener, and returns
         * null for the caller to store.
         */
        fun setupDragSort(enable: Boolean, dragListView: DragSortListView, adapter: AbsTrackAdapter?,
                          dragListener: DragSortListView.DragSortListener, dragIconResId: Int): DragSortController? {
            if (enable) {
                val controller = DragSortController(dragListView, dragIconResId, 0, 0,
                        0, 0)
                controller.setRemoveEnabled(false)
                dragListView.setDragEnabled(true)
                dragListView.setFloatViewManager(controller)
                dragListView.setOnTouchListener(controller)
                controller.setSortEnabled(true)

                applyDragColor(controller)

                dragListView.setDragSortListener(dragListener)
                dragListView.setDragScrollProfile(dragScrollProfile())

                adapter?.setDragMode(true)
                return controller
            } else {
                dragListView.setDragEnabled(false)
                dragListView.setDragSortListener(null)

                adapter?.setDragMode(false)
                return null
            }
        }

        /**
         * Uses the accent color at alpha 80 as the drag float-view background.
         */
        fun applyDragColor(drag: DragSortController) {
            drag.setBackgroundColor(ColorUtils.withAlpha(AbsMainActivity.accentColor(), 80))
        }

        /**
         * Jumps without animation unless the row is already visible, leaving two rows above it
         * when there is room below.
         */
        fun scrollToPosition(view: AbsListView, index: Int) {
            AppLogger.verbose("playback: scroll firstVisiblePosition " + view.firstVisiblePosition + " lastVisiblePosition = " + view.lastVisiblePosition + " pos = " + index)
            // The last visible row is excluded, so a partly shown bottom row still triggers a
            // jump.
            if (view.firstVisiblePosition <= index && view.lastVisiblePosition - 1 >= index) {
                return
            }

            val count = view.count

            // E.g. count 100, 10 children, index 50: 100 > 57, so row 48 is selected; with index
            // 95, 100 > 102 fails and row 95 is used; the result is then clamped to 0..count-1.
            val scrollPos = clampPosition(0, count, if (count > view.childCount + index - 3)
                index - 2
            else
                index)

            // Header rows are added back because setSelection works on raw list positions.
            view.setSelection(scrollPos + ((view as? ListView)?.headerViewsCount ?: 0))
        }

        /**
         * Animates only when the target is at most SCROLL_MARGIN rows outside the visible range,
         * e.g. first visible 100 and index 90; a farther target such as index 80 gets a posted
         * jump.
         */
        fun scrollSmoothly(view: AbsListView, index: Int) {
            AppLogger.verbose("playback: scroll index $index")
            if (view.firstVisiblePosition - index <= SCROLL_MARGIN && index - view.lastVisiblePosition <= SCROLL_MARGIN) {
                val scrollPos = clampPosition(0, view.count, index)
                view.smoothScrollToPosition(scrollPos + ((view as? ListView)?.headerViewsCount ?: 0))
            } else {
                view.post { scrollToPosition(view, index) }
            }
        }
    }

    /**
     * Error handler for header cover loads; it only logs, so a failed load leaves the header as it
     * was.
     */
    object LogError : io.reactivex.functions.Consumer<Throwable> {
        override fun accept(error: Throwable) {
            AppLogger.error("Error during getting image url", error)
        }
    }

    /**
     * Gives the player's current queue object itself, so the list and the player share one list.
     */
    object CurrentAudiosSupplier : Callable<AbsAudios<*>> {
        override fun call(): AbsAudios<*> = PlayingService.audios

    }
}
