/*
 * Base for list pages: it loads data through an Rx observable, shows it in an AbsListView through
 * an adapter (or in a grid that replaces the list), and manages an empty layout, a wait indicator,
 * pull-to-refresh and a stack of saved scroll positions kept in the page state. The lifecycle
 * drives it in order: initView finds the views and creates the view model, onViewCreated either
 * reuses the view model's cached data or calls loadData, and the loaded data reaches
 * onDataReceived, which subclasses extend. Scroll positions are pushed to and popped from two
 * parallel lists in the state, and they travel between fragments in Bundles. Hooks into the host
 * activity (color filter, refresh listener, toolbar double click, action bar clipping) are added
 * while the view is created and removed in onDestroyView.
 */
package io.landaria.player.Fragments

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.ColorFilter
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.ListView
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProviders
import com.mobeta.android.dslv.DragSortListView
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import io.dropp.player.R
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.Observable
import io.landaria.player.AbsMainActivity
import io.landaria.player.Adapters.AbsListAdapter
import io.landaria.player.App
import io.landaria.player.Datas.DataViewModel
import io.landaria.player.Datas.enums.ResolvedLicense
import io.landaria.player.Datas.events.MessageEvent
import io.landaria.player.Datas.listeners.OnActivityEventListener
import io.landaria.player.Datas.listeners.OnListRefreshListener
import io.landaria.player.Datas.states.AbsState
import io.landaria.player.Datas.states.LocalState
import io.landaria.player.Fragments.local.TracksLocalFragment
import io.landaria.player.Helpers.ActivityResultCallback
import io.landaria.player.Helpers.AppLogger as Logger
import io.landaria.player.Helpers.actioncontroller.ActionController
import io.landaria.player.Services.PlayingService
import io.landaria.player.Utils.Async
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Utils.Errors
import io.landaria.player.Utils.ThemeUtils
import io.landaria.player.Utils.ViewUtils
import io.landaria.player.Utils.applySchedulers
import io.landaria.player.Views.CustomGridView
import io.landaria.player.Views.EmptyLayout
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener
import java.util.ArrayList

/**
 * STATE is the page state that drives titles, loading and navigation, ADAPTER is the list adapter,
 * and DATA is what createDataObservable emits and bindData consumes.
 */
abstract class AbsListFragment<STATE : AbsState<*>, ADAPTER : AbsListAdapter<*>, DATA> :
        BaseFragment(),
        AbsMainActivity.OnColorChangeListener, OnRefreshListener, OnActivityEventListener, OnListRefreshListener,
        AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {

    /**
     * Holds the last value passed to updateBottomMargin. The wait indicator uses it for any
     * gravity other than center.
     */
    protected var bottomMargin: Int = 0
        private set
    /**
     * Holds the first margin that updateBottomMargin stored. Once it is nonzero, a centered wait
     * indicator is moved to the bottom with this margin.
     */
    private var initialBottomMargin: Int = 0

    /**
     * Stays null until initView finds the list. setupGridView swaps in a grid.
     */
    protected var listView: AbsListView? = null

    /**
     * Assigned as the last step of initView. Reading it earlier throws, because it is lateinit.
     */
    open lateinit var dataViewModel: DataViewModel<DATA>
    protected lateinit var pullToRefreshLayout: PullToRefreshLayout
    protected lateinit var emptyLayout: EmptyLayout
    /**
     * Must be assigned before initView runs, because initView reads it through updateTitle.
     */
    lateinit var state: STATE

    private val needShowDivider = true

    /**
     * The saved first visible index, used by setScrollPosition as its default.
     */
    private var scrollPosition: Int = 0
    /**
     * The pixel offset of the saved first row from the list's top padding. It is usually zero or
     * negative.
     */
    private var scrollPaddingTop: Int = 0
    /**
     * Read from a theme attribute in onViewCreated. It is reset to false if the fast scroller
     * cannot be reached.
     */
    private var fastScrollColored: Boolean = false
    /**
     * The cached scrollbar thumb, so a later color change can tint it without reflection.
     */
    private var thumbDrawable: Drawable? = null

    /**
     * The running load subscription. It is disposed before every new load and in onDestroyView.
     */
    protected var loadDisposable: Disposable? = null
        private set

    var adapter: ADAPTER? = null

    private var touchScrollListener: TouchScrollListener? = null
    /**
     * The action bar top handled last by onActionBarScroll. It starts as null, so the first call
     * always counts as a change.
     */
    private var previousScrollPosition: Int? = null
    /**
     * The last clip decision from the activity. Comparing against it makes a switch between
     * clipped and unclipped apply even when the position is unchanged.
     */
    private var previousClipState: Boolean? = null

    /**
     * Subclasses override this to have the page registered on the default EventBus in initView.
     */
    protected open val eventBusEnabled = false
    private var cacheEnabled = false
    /**
     * Set true the first time subscribeTouchScrollListener's posted block runs, and cleared in
     * onDestroyView. onActionBarScroll does nothing while it is false.
     */
    private var attached = false
    private var waitIndicatorEnabled: Boolean = false
    /**
     * The wanted visibility of the wait indicator. The subject handler and displayWaitIndicator
     * both check it, so a hide request wins over an earlier show that has not yet been drawn.
     */
    private var waitIndicatorShown: Boolean = false
    private var refreshEnabled: Boolean = false

    private var waitIndicatorDrawable: Drawable? = null
    private var waitIndicatorView: View? = null
    /**
     * The gravity currently set on the indicator's layout params. It starts at 0 and is also the
     * default gravity for showWaitIndicator.
     */
    private var waitIndicatorGravity = 0

    /**
     * Show requests go through this subject. Its handler draws the indicator only if
     * waitIndicatorShown is still true when the handler runs.
     */
    private val waitIndicatorSubject = Async.createDelayedSubject<Pair<Int, View?>> { pair ->
        if (waitIndicatorShown) {
            displayWaitIndicator(pair.first, pair.second)
        }
    }

    /**
     * Returns true only when it handled the double click, by scrolling the list back to its first
     * row.
     */
    private val toolbarDoubleClickListener: () -> Boolean = {
        if (isMainFragment()) {
            setScrollPosition(0, 0)
            true
        } else false
    }

    /**
     * Callback for touch-driven scrolling. In the shown code it is called only once, by
     * subscribeTouchScrollListener, with (false, null, false).
     */
    abstract class TouchScrollListener {
        abstract fun onTouchScroll(isTouching: Boolean, direction: Int?, scrolled: Boolean)
    }

    /**
     * The bottom padding is the sum of two theme dimensions, for example 48 + 16 = 64 px. This
     * keeps the last rows clear of the controls.
     */
    private fun applyBottomPadding(view: AbsListView) {
        view.setPadding(0, 0, 0,
                ThemeUtils.resolveDimension(R.attr.control_list_padding_bottom, view.context) +
                        ThemeUtils.resolveDimension(R.attr.control_list_add_padding_bottom, view.context))
    }

    // tag of the loading indicator owned by this fragment
    private fun loadingTag(): String {
        // The same tag is passed to the activity by setRefreshing and by clearRefreshing in
        // onDestroyView, so both calls refer to this page's entry.
        return javaClass.name + "0"
    }

    override val layoutId: Int get() = R.layout.list_with_controlls

    /**
     * Takes the title and its type from the state, then filters them through setToolbarTitle,
     * which blanks the title during search.
     */
    open fun updateTitle() {
        setToolbarTitle(state.title(), state.titleType())
    }

    /**
     * Shows or hides the indicator according to isWaitIndicatorEnabled. Callers invoke it only
     * when pull-to-refresh is supported.
     */
    protected open fun updateWaitIndicator() {
        if (isWaitIndicatorEnabled()) {
            showWaitIndicator()
        } else {
            hideWaitIndicator()
        }
    }

    open fun isDraggable(): Boolean = false

    /**
     * Width of one grid column: the screen width minus the left controls margin, divided by the
     * column count. For example, (1080 - 80) / 2 = 500 px.
     */
    fun gridItemWidth(): Int {
        val width = ThemeUtils.getScreenWidth(activity!!.windowManager) -
                resources.getDimensionPixelSize(R.dimen.controls_left_margin)
        return width / context!!.resources.getInteger(R.integer.list_grid_column_count)
    }

    open val isSupportPullToRefresh: Boolean
        get() = refreshEnabled

    protected open val isDividerEnabled: Boolean
        get() = needShowDivider

    protected abstract fun createDataObservable(): Observable<DATA>

    protected val adapterActionController: ActionController?
        get() = adapter?.actionController

    protected open fun getBackFragment(): Fragment?
        = null

    /**
     * Must run after initView, because it uses pullToRefreshLayout. It removes the current list,
     * builds a grid in its place with a new empty layout and the same click listeners, and returns
     * the column width. For example, a 1080 px screen, an 80 px margin, a 20 px side margin and 3
     * columns give (1080 - 80 - 40) / 3 = 320 px.
     */
    protected fun setupGridView(columnCount: Int, sideMargin: Int, paddingLeft: Int): Int {
        pullToRefreshLayout.removeView(listView)
        val gridView: GridView = CustomGridView(activity!!)
        // Reuses the list id so that lookups by android.R.id.list find the grid.
        gridView.id = android.R.id.list
        emptyLayout = EmptyLayout(activity, gridView)
        gridView.onItemClickListener = this
        gridView.onItemLongClickListener = this
        val columnWidth = (ThemeUtils.getScreenWidth(activity!!.windowManager) -
                resources.getDimensionPixelSize(R.dimen.controls_left_margin) - sideMargin * 2) / columnCount
        gridView.columnWidth = columnWidth
        gridView.numColumns = columnCount
        // A transparent drawable, so pressed cells show no selector highlight.
        gridView.setSelector(ColorDrawable(0))
        gridView.setPadding(paddingLeft, 0, 0, 0)
        gridView.stretchMode = GridView.NO_STRETCH
        gridView.clipToPadding = false
        pullToRefreshLayout.addView(gridView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        listView = gridView
        applyBottomPadding(listView!!)
        return columnWidth
    }

    /**
     * With saveCurrentPosition, the current position is pushed onto the state's stack. Without it,
     * the Bundle is flagged so that restoreScrollPositionData in the receiving fragment pops the
     * last entry into its own position.
     */
    fun transferScrollPositionData(bundle: Bundle, saveCurrentPosition: Boolean = true): Bundle {
        if (saveCurrentPosition) {
            pushScrollPosition(state)
        } else {
            bundle.putBoolean("scrollPositionRestored", true)
        }
        // restoreScrollPositionData reads these keys from the arguments, and onActivityCreated
        // reads them from the saved state.
        bundle.putIntegerArrayList("scrollPositionList", state.scrollPositionList())
        bundle.putIntegerArrayList("scrollPaddingTopList", state.scrollPaddingTopList())
        return bundle
    }

    /**
     * Returns the request as given. loadData sends every load through it.
     */
    protected fun <T> wrappedObservable(request: Observable<T>, immediate: Boolean = isImmediateLoad(), mainSingle: Boolean = isCacheEnabled()): Observable<T> {
        return request
    }

    /**
     * Works only after the list exists and attached is set. It acts when the top moved (unless
     * ignorePositionChange is set), when the activity's clip decision changed, or when force is
     * set. A true decision removes the clip bounds, and any other result clips the list to the
     * area below the action bar height.
     */
    fun onActionBarScroll(
            top: Int,
            height: Int,
            deltaScrolled: Int,
            afterTouch: Boolean,
            checkScroll: Boolean,
            force: Boolean,
            ignorePositionChange: Boolean) {
        val list = listView
        if (list != null && attached) {
            val needClip = mainActivity?.shouldClipList(list, adapter)
            if ((top != previousScrollPosition) && !ignorePositionChange || previousClipState != needClip || force) {
                previousScrollPosition = top
                val newClipBounds = if (needClip == true)
                    null
                else
                    Rect(0, height, list.width, list.height)
                // The two custom list types are given their clip bounds through their own
                // setClipBounds. Any other list goes through ViewCompat.
                when (list) {
                    is DragSortListView -> list.setClipBounds(newClipBounds)
                    is CustomGridView -> list.setClipBounds(newClipBounds)
                    else -> ViewCompat.setClipBounds(list, newClipBounds)
                }

                // Because && binds tighter than ||, the list scrolls when checkScroll is off, when
                // a touch ended with a positive delta or with clipping, or when the clip decision
                // just changed.
                if (!checkScroll || afterTouch && (deltaScrolled > 0 || needClip == true) || needClip != previousClipState) {
                    if (needClip == true) {
                        // Scrolls the adapter by the action bar height minus the divider. For
                        // example, 168 - 2 gives 166.
                        val dividerHeight = (list as? ListView)?.dividerHeight ?: 0
                        adapter?.scrollToPosition(height - dividerHeight)
                    } else {
                        adapter?.showHeaders()
                        ViewUtils.scrollListBy(list, deltaScrolled)
                    }
                }

                // Stored only after the scroll step, so that step compares against the decision
                // from the previous call.
                previousClipState = needClip
                onActionBarScrolled(top, height, deltaScrolled)
            }
        }
    }

    /**
     * The adapter's action controller handles the result first. The default handling runs only if
     * the controller does not consume it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val controller = adapterActionController
        if (controller is ActivityResultCallback && controller.onActivityResult(requestCode, resultCode, data)) {
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The default container is the fragment's root view. A null container makes the later display
     * a no-op.
     */
    protected fun showWaitIndicator(gravity: Int = waitIndicatorGravity, container: View? = view) {
        waitIndicatorShown = true
        waitIndicatorSubject.onNext(Pair(gravity, container))
    }

    protected fun showEmptyLayout(titleRes: Int, subtitle: String?) {
        showEmptyLayout(getString(titleRes), subtitle)
    }

    /**
     * Applies the activity's color filter to the empty layout, the fast scroll thumb and the wait
     * indicator drawable.
     */
    override fun onChangeColor(filter: ColorFilter?) {
        Logger.debug("pull: onChangeColor call! emptyLayout = $emptyLayout")
        emptyLayout.setColorFilter(filter)
        setScrollBarParams(filter)
        waitIndicatorDrawable?.colorFilter = filter
    }

    /**
     * Returns at once when the theme does not color the scrollbar and no new thumb is given.
     * Without force, an already cached thumb is simply tinted again. Otherwise the thumb is
     * reached through reflection on the private fast scroller, trying two field names for the
     * scroller and two for the thumb.
     */
    protected fun setScrollBarParams(filter: ColorFilter?, force: Boolean = false, thumb: Drawable? = null) {
        if (!fastScrollColored && thumb == null) {
            return
        }
        if (!force) {
            val drawable = thumbDrawable
            if (drawable != null && fastScrollColored) {
                drawable.colorFilter = filter
                return
            }
        }
        // the fast scroller is not public, so its thumb is reached through reflection
        val fastScroller: Any?
        try {
            val field = try {
                AbsListView::class.java.getDeclaredField("mFastScroller")
            } catch (e: NoSuchFieldException) {
                AbsListView::class.java.getDeclaredField("mFastScroll")
            }
            field.isAccessible = true
            fastScroller = field.get(listView)
        } catch (e: Exception) {
            fastScrollColored = false
            return
        }
        try {
            // Tries an ImageView thumb first. If that fails, it falls back to a Drawable field,
            // which it replaces directly when a new thumb is given.
            val field = fastScroller!!.javaClass.getDeclaredField("mThumbImage")
            field.isAccessible = true
            val thumbImage = field.get(fastScroller) as ImageView
            if (thumb != null) {
                thumbImage.setImageDrawable(thumb)
            }
            thumbDrawable = thumbImage.drawable
        } catch (e: Exception) {
            try {
                val field = fastScroller!!.javaClass.getDeclaredField("mThumbDrawable")
                field.isAccessible = true
                val currentThumb = field.get(fastScroller) as Drawable
                if (thumb != null) {
                    field.set(fastScroller, thumb)
                }
                // Caches the new thumb if one was given, otherwise the current one, so that later
                // color changes can skip reflection.
                thumbDrawable = thumb ?: currentThumb
            } catch (e2: Exception) {
                Logger.error(e)
            }
        }
        // When a thumb is swapped in while coloring is off, the thumb is replaced but not tinted.
        if (fastScrollColored) {
            thumbDrawable?.colorFilter = filter
        }
    }

    /**
     * Adds the search item, then removes it again while the activity's searchHelper() returns
     * non-null.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.bar_search, menu)

        if (mainActivity?.searchHelper() != null) {
            menu.removeItem(R.id.itemSearch)
        }
    }

    /**
     * A pull gesture reloads with afterCreation false, so loadData shows the refresh indicator if
     * the state asks for progress.
     */
    override fun onRefreshStarted(view: View) {
        loadData()
    }

    /**
     * Runs after initView. It adjusts the top padding, restores controller state, applies theme
     * coloring and banner margin, then either rebinds a surviving adapter or starts showing data,
     * and finally registers top-level listeners with the activity.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Album lists can drop the top divider through the theme. The padding below is added only
        // when the divider stays and the theme enables it.
        val removeDividerTop = if (state.isAlbumList()) {
            ThemeUtils.resolveBoolean(R.attr.playlist_top_is_remove_list_divider_top, context!!)
        } else {
            false
        }
        if (!removeDividerTop && ThemeUtils.resolveBoolean(R.attr.list_divider_top, context!!)) {
            val dividerHeight = if (isDividerEnabled) {
                ThemeUtils.resolveDimension(R.attr.list_divider_height, context!!)
            } else {
                0
            }
            with(ViewUtils) { listView?.setPadding(top = dividerHeight) }
        }
        // Gives the adapter's action controller back the state it wrote in onSaveInstanceState.
        if (savedInstanceState != null) {
            val controller = adapterActionController
            if (controller is ActionController.SavedStateListener) {
                controller.onRestoreInstanceState(savedInstanceState)
            }
        }
        fastScrollColored = ThemeUtils.resolveBoolean(R.attr.list_fastscroll_colored, activity!!)
        emptyLayout.setColorFilter(AbsMainActivity.colorFilter)
        updateBannerMargin()
        // If an adapter survived and the view model is in use, only the new list view is attached.
        // Otherwise a wait indicator is shown and the data is loaded or taken from the view model.
        if (adapter != null && useDataViewModel()) {
            adapter!!.setListView(listView!!)
        } else {
            if (isSupportPullToRefresh) {
                // The search page shows the indicator only when it has a non-blank query to search
                // for.
                if (this is SearchResultFragment) {
                    val query = this.state.searchQuery()
                    if (!query.isNullOrBlank()) {
                        showWaitIndicator(Gravity.CENTER, view)
                    }
                } else {
                    showWaitIndicator(Gravity.CENTER, view)
                }
            }
            if (useDataViewModel()) {
                val data = dataViewModel.value
                // An empty view model means a fresh load with afterCreation true. A cached value
                // is passed on as old data, with isNewData false.
                if (data == null) {
                    loadData(true)
                } else {
                    onDataReceived(data, false, true)
                }
            } else {
                loadData(true)
            }
        }
        val main = mainActivity
        // The action bar is shown only on a fresh creation, not after the fragment is recreated
        // from saved state.
        if (savedInstanceState == null) {
            main!!.showActionBar()
        }
        // Only fragments without a parent register as activity listeners. onDestroyView removes
        // them under the same condition.
        if (parentFragment == null) {
            main!!.addColorChangeListener(this)
            main.setListRefreshListener(this)
            main.setActivityEventListener(this)
        }
    }

    override fun onLicenseResolved(license: ResolvedLicense) {
        updateBannerMargin()
    }

    override fun onStateChanged(first: Boolean?, second: Boolean?) {}

    protected abstract fun bindData(data: DATA)

    /**
     * Stops the refresh indicator and caches the data in the view model, so that a recreated view
     * can reuse it in onViewCreated instead of loading again.
     */
    open fun onDataReceived(data: DATA, isNewData: Boolean, afterCreation: Boolean) {
        finishRefreshing()
        if (useDataViewModel()) {
            dataViewModel.value = data
        }
    }

    /**
     * Blanks the title while a search helper is active but no search result is shown. The last
     * argument is false on wide screens.
     */
    protected fun setToolbarTitle(title: String?, titleType: Int) {
        super.setToolbarTitle(if (mainActivity?.searchHelper() != null
                && !SearchResultFragment.isSearchShown()) "" else title, titleType, !isTablet())
    }

    /**
     * Turns scrolling back on for the empty state, attaches pull-to-refresh again for a main
     * fragment, and hides the wait indicator.
     */
    protected open fun showEmptyLayout(title: String?, subtitle: String?) {
        adapter?.isScrollEnable = true
        emptyLayout.show()
        emptyLayout.setTitle(title)
        emptyLayout.setSubtitle(subtitle)
        if (isMainFragment()) {
            mainActivity!!.attachPullToRefresh(this, pullToRefreshLayout)
        }
        if (isSupportPullToRefresh) {
            hideWaitIndicator()
        }
    }

    /**
     * Clears the cached view model value, so the next view creation loads again instead of showing
     * stale data.
     */
    open fun onLoadError(error: Throwable) {
        setRefreshing(false)
        AppLogger.error(error)
        if (useDataViewModel()) {
            dataViewModel.value = null
        }
        showEmptyLayout(R.string.error, Errors.getErrorMessage(error))
    }

    /**
     * Ignored once the fragment is killed, or when an item type is given that differs from the
     * state's own. Only when both flags are false does it reload. Otherwise it refreshes the menu
     * entry and redraws the current rows.
     */
    override fun onNeedToRefresh(justNotify: Boolean, reloadImages: Boolean, item: Int?, exceptItems: ArrayList<Int>?) {
        if (isKilled)
            return

        Logger.debug("sort: onNeedToRefresh item = $item, " +
                "justNotify = $justNotify, reloadImages = $reloadImages")

        if (item != null && item != state.itemType()) return

        if (!justNotify && !reloadImages) {
            loadData()
        } else {
            val menuFragment = mainActivity?.menuFragment()
            if (menuFragment != null && menuFragment.containsState(state)) {
                mainActivity?.updateMenuState(state, true)
            }
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * The delta is measured from the last handled top. For example, a top of -40 after -10 gives
     * -30. The height is the action bar bottom minus its top.
     */
    fun syncActionBarScroll(force: Boolean = false, ignorePositionChange: Boolean = false, checkScroll: Boolean = true) {
        if (mainActivity != null) {
            val main = mainActivity!!
            val top = main.actionBarTop()
            val diff = top - (previousScrollPosition ?: 0)
            onActionBarScroll(main.actionBarTop(),
                    main.actionBarBottom() - main.actionBarTop(),
                    diff,
                    true, checkScroll, force, ignorePositionChange)
        }
    }

    abstract fun createActionController(data: DATA): ActionController?

    open fun onActionBarScrolled(
            top: Int,
            height: Int,
            deltaScrolled: Int) {
    }

    /**
     * Creates the indicator once, inside the container's updateButtonContainer, tinted with the
     * current filter. Later calls only make it visible and reposition it. It hides itself again if
     * a hide arrived meanwhile.
     */
    protected fun displayWaitIndicator(gravity: Int, container: View?) {
        if (container == null) {
            return
        }
        var newGravity = gravity
        if (waitIndicatorView != null) {
            waitIndicatorView!!.visibility = View.VISIBLE
        } else {
            val group = container.findViewById<ViewGroup>(R.id.updateButtonContainer)
            val indicator = mainActivity!!.createWaitIndicator(group)
            waitIndicatorDrawable = indicator.second
            waitIndicatorView = indicator.first
            waitIndicatorDrawable?.colorFilter = AbsMainActivity.colorFilter
            group.addView(waitIndicatorView)
        }
        val margin: Int
        // A centered request moves to the bottom once an initial margin is known. For example, 120
        // gives BOTTOM with a margin of 120, while 0 keeps CENTER with a margin of 0.
        if (newGravity == Gravity.CENTER) {
            if (initialBottomMargin != 0) {
                newGravity = Gravity.BOTTOM
            }
            margin = initialBottomMargin
        } else {
            margin = bottomMargin
        }
        if (newGravity != waitIndicatorGravity) {
            waitIndicatorGravity = newGravity
            (waitIndicatorView!!.layoutParams as FrameLayout.LayoutParams).gravity = newGravity
        }
        (waitIndicatorView!!.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = margin
        if (!waitIndicatorShown) {
            hideWaitIndicator()
        }
    }

    /**
     * Restores the scroll position and offset, and the state's position stack, from saved state,
     * then applies the position once the list has laid out.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (savedInstanceState != null) {
            scrollPosition = savedInstanceState.getInt("scrollPosition", 0)
            scrollPaddingTop = savedInstanceState.getInt("scrollPaddingTop", 0)

            val scrollPositionList = savedInstanceState.getIntegerArrayList("scrollPositionList")
            if (scrollPositionList != null) {
                state.setScrollPositionList(scrollPositionList)
                // Both writers of the position list key also write the padding list, so it is read
                // with !! here.
                state.setScrollPaddingTopList(savedInstanceState.getIntegerArrayList("scrollPaddingTopList")!!)
            }
        }

        setScrollPosition()

        mainActivity?.scrollActionBar(animate = false)
        mainActivity?.onListFragmentCreated()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun initView(view: View, savedInstanceState: Bundle?) {
        super.initView(view, savedInstanceState)

        // The isRegistered check keeps a second call from registering again, which EventBus
        // rejects.
        if (hasEventBus()) {
            val eventBus = EventBus.getDefault()
            if (!eventBus.isRegistered(this)) {
                eventBus.register(this)
            }
        }

        updateTitle()

        listView = view.findViewById(android.R.id.list)
        applyBottomPadding(listView!!)
        // Album lists can lose their dividers and gain a footer view of a theme-given height and
        // background. The footer is added only when that height is nonzero.
        if (state.isAlbumList()) {
            val list = listView as? ListView
            if (list != null) {
                if (ThemeUtils.resolveBoolean(R.attr.album_list_is_remove_divider, context!!)) {
                    list.dividerHeight = 0
                }
                val footerHeight = ThemeUtils.resolveDimension(R.attr.album_list_footer_height, context!!)
                if (footerHeight != 0) {
                    val footer = View(context!!)
                    footer.background = ThemeUtils.resolveDrawable(R.attr.album_list_footer_background, context!!)
                    footer.layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, footerHeight)
                    list.addFooterView(footer)
                }
            }
        }
        emptyLayout = EmptyLayout(activity, listView)
        listView!!.onItemClickListener = this
        listView!!.onItemLongClickListener = this

        pullToRefreshLayout = view.findViewById(R.id.pullToRefresh)

        if (isMainFragment()) {
            mainActivity!!.attachPullToRefresh(this, pullToRefreshLayout)
        }

        // The same lambda instance is removed in onDestroyView, which is why it is stored in a
        // field.
        mainActivity?.addToolbarDoubleClickListener(toolbarDoubleClickListener)

        dataViewModel = createDataViewModel()
    }

    protected fun initAdapter(listAdapter: AbsListAdapter<*>?) {
        listAdapter?.initAnimation()
    }

    /**
     * Removes the top entry from both parallel lists at the same index. It does nothing when they
     * are empty.
     */
    fun dropLastScrollPosition(state: AbsState<*>) {
        val index = state.scrollPositionList().lastIndex
        if (index >= 0) {
            state.scrollPositionList().removeAt(index)
            state.scrollPaddingTopList().removeAt(index)
        }
    }

    /**
     * When the wait indicator applies, it hides the empty layout and shows the indicator (unless a
     * pull refresh is already visible) instead of running the action. Otherwise it runs the action
     * right away.
     */
    fun showWaitIndicatorOrRun(action: () -> Unit) {
        if (isSupportPullToRefresh && isWaitIndicatorEnabled()) {
            if (!pullToRefreshLayout.isRefreshing) {
                emptyLayout.hide()
                adapter?.isScrollEnable = true
                showWaitIndicator(Gravity.CENTER)
            }
        } else {
            action()
        }
    }

    /**
     * Opens the search. On every query change it replaces this page with a new search fragment
     * built from a copy of this page's state.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.itemSearch) {
            mainActivity?.startSearch(null)
            activity?.invalidateOptionsMenu()
            mainActivity?.searchHelper()?.expand()

            if (!SearchResultFragment.isSearchShown()) {
                mainActivity?.toolbar?.title = ""
            }

            mainActivity?.searchHelper()?.setOnQueryChangedListener { _: String? ->
                createSearchFragment()?.let { replaceFragment(it.withState(searchState())) }
            }
        }

        return super.onOptionsItemSelected(item)
    }

    abstract fun createSearchFragment(): SearchResultFragment?

    // The search page starts from this page's state and keeps this page and its filter for back.
    private fun searchState() = state.clone().also {
        it.previousFragmentInSearch = javaClass.name
        it.previousFilter = state.filter
    }

    /**
     * If the state has no stack, it fills one from the arguments. When the arguments carry the
     * restored flag, it pops the top entry into this fragment's own position. For example,
     * positions [3, 17] with paddings [0, -12] give position 17 and offset -12, and leave [3] and
     * [0].
     */
    fun restoreScrollPositionData(state: AbsState<*>): AbsState<*> {
        if (state.scrollPositionList().isEmpty() && arguments != null) {
            val scrollPositionList = arguments!!.getIntegerArrayList("scrollPositionList")
            if (scrollPositionList != null) {
                state.setScrollPositionList(scrollPositionList)
                state.setScrollPaddingTopList(arguments!!.getIntegerArrayList("scrollPaddingTopList")!!)
            }
        }

        if (!state.scrollPositionList().isEmpty()
                && arguments?.getBoolean("scrollPositionRestored", false) == true) {
            val lastIndex = state.scrollPositionList().lastIndex
            if (lastIndex >= 0) {
                scrollPosition = state.scrollPositionList()[lastIndex]
                scrollPaddingTop = state.scrollPaddingTopList()[lastIndex]
                state.scrollPositionList().removeAt(lastIndex)
                state.scrollPaddingTopList().removeAt(lastIndex)
            }
        }
        return state
    }

    override fun onPositionChanged(first: Int, second: Int) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    /**
     * On the first call, bindData is expected to create the adapter, which is then set on the list
     * and given its animation. Later calls turn adapter scrolling off, rebind, and set the adapter
     * only if the list lost it.
     */
    open fun showContent(data: DATA) {
        emptyLayout.hide()
        val currentAdapter = adapter
        if (currentAdapter == null) {
            bindData(data)
            listView!!.adapter = adapter
            initAdapter(adapter)
        } else {
            currentAdapter.isScrollEnable = false
            bindData(data)
            if (listView!!.adapter == null) {
                listView!!.adapter = adapter
            }
        }
        if (isSupportPullToRefresh) {
            updateWaitIndicator()
        }
    }

    /**
     * Stores the values first, then applies them in a posted block so the list has been laid out.
     * For lists other than ListView, it scrolls only when the first visible row differs.
     */
    fun setScrollPosition(position: Int = scrollPosition, offset: Int = scrollPaddingTop) {
        scrollPosition = position
        scrollPaddingTop = offset
        listView?.post {
            if (listView is ListView) {
                (listView as ListView).setSelectionFromTop(position, offset)
            } else {
                if (listView == null || listView!!.firstVisiblePosition != position) {
                    listView?.setSelection(position)
                    listView?.smoothScrollToPositionFromTop(position, offset, 0)
                }
            }
        }
    }

    /**
     * Reads the live position from the list, then appends it. popScrollPosition undoes this.
     */
    fun pushScrollPosition(state: AbsState<*>) {
        saveScrollPosition()
        state.scrollPositionList().add(scrollPosition)
        state.scrollPaddingTopList().add(scrollPaddingTop)
    }

    protected open fun isTablet(): Boolean {
        return ThemeUtils.isWideScreen()
    }

    /**
     * Saves controller state and the current position. The position stack is written only for a
     * LocalState.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val controller = adapterActionController
        if (controller is ActionController.SavedStateListener) {
            controller.onSaveInstanceState(outState)
        }
        saveScrollPosition()
        outState.putInt("scrollPosition", scrollPosition)
        outState.putInt("scrollPaddingTop", scrollPaddingTop)
        val currentState = state
        if (currentState is LocalState) {
            outState.putIntegerArrayList("scrollPositionList", currentState.scrollPositionList())
            outState.putIntegerArrayList("scrollPaddingTopList", currentState.scrollPaddingTopList())
        }
    }

    /**
     * Adds an always-visible new-playlist action at order 10, but only while no search helper is
     * active.
     */
    protected fun addNewPlaylistItem(menu: Menu) {
        if (mainActivity?.searchHelper() == null) {
            val newPlaylist = menu.add(0, R.id.itemNewPlaylist, 10, getString(R.string.new_playlist))
            val icon = ThemeUtils.resolveDrawable(R.attr.action_bar_icon_to_playlist, activity!!)
            newPlaylist.setIcon(icon).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
    }

    /**
     * Applies the top entry of the stack, then removes it. It does nothing when the stack is
     * empty.
     */
    fun popScrollPosition(state: AbsState<*>) {
        if (state.scrollPositionList().lastIndex >= 0) {
            setScrollPosition(state.scrollPositionList().last(), state.scrollPaddingTopList().last())
            dropLastScrollPosition(state)
        }
    }

    /**
     * Lists that are not a ListView, such as the grid, count as having no headers.
     */
    fun headerViewsCount(): Int = (listView as? ListView)?.headerViewsCount ?: 0

    protected open fun hideWaitIndicator() {
        waitIndicatorShown = false
        waitIndicatorView?.visibility = View.GONE
    }

    @Suppress("UNCHECKED_CAST")
    protected open fun createDataViewModel(): DataViewModel<DATA> {
        return ViewModelProviders.of(this).get(DataViewModel::class.java) as DataViewModel<DATA>
    }

    fun isMainFragment(): Boolean = true

    open fun hasEventBus(): Boolean = eventBusEnabled

    protected open fun isCacheEnabled(): Boolean = cacheEnabled

    /**
     * Positions after the headers and items are footers. For example, with 2 headers and 10 items,
     * position 12 and above are footers, and positions 2 to 11 are items.
     */
    fun isFooterPosition(position: Int): Boolean {
        return position >= itemCount() + headerViewsCount()
    }

    open fun isImmediateLoad(): Boolean = false

    /**
     * Shows the refresh indicator, cancels any running load, and then stops if the fragment is
     * killed. The new subscription ends at ON_DESTROY, and it checks again for a killed fragment
     * before passing the data on.
     */
    open fun loadData(afterCreation: Boolean = false) {
        Logger.debug("sort: loadData. afterCreation " +
                "$afterCreation isKilled = $isKilled")

        // The first load after creation skips the refresh indicator, because onViewCreated shows
        // the wait indicator instead.
        if (state.isNeedProgress() && !afterCreation) {
            setRefreshing(true)
        }

        // another load process may already be running
        loadDisposable?.dispose()

        if (isKilled) {
            Logger.debug("loadData called when fragment is null!")
            return
        }

        loadDisposable = wrappedObservable(createDataObservable())
                .applySchedulers()
                .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                .subscribe(Consumer<DATA> { data ->
                    if (isKilled) {
                        Logger.info("onLoadData is called when fragment is null!")
                    } else {
                        onDataReceived(data, true, afterCreation)
                    }
                }, Consumer<Throwable> { error -> onLoadError(error) })
    }

    fun isItemPosition(position: Int): Boolean = !isHeaderPosition(position) && !isFooterPosition(position)

    /**
     * Reverses what initView and onViewCreated set up, releases the adapter, and drops the
     * indicator references, because they belong to the destroyed view hierarchy.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        if (hasEventBus()) {
            val eventBus = EventBus.getDefault()
            if (eventBus.isRegistered(this)) {
                eventBus.unregister(this)
            }
        }

        Logger.debug("onDestroyView in fragment, isAdded = $isAdded")
        loadDisposable?.dispose()

        val main = mainActivity
        if (main != null) {
            if (isMainFragment()) {
                main.clearRefreshing(loadingTag())
            }
            if (parentFragment == null) {
                main.removeColorChangeListener(this)
                main.setListRefreshListener(null)
                main.setActivityEventListener(null)
            }
            main.searchHelper()?.setOnQueryChangedListener(null)
            main.removeToolbarDoubleClickListener(toolbarDoubleClickListener)
        }
        attached = false

        adapter?.release()

        waitIndicatorView = null
        waitIndicatorDrawable = null
    }

    open fun isWaitIndicatorEnabled(): Boolean = waitIndicatorEnabled

    /**
     * Refreshing is keyed in the activity by this page's loading tag under the "fragment_main"
     * group.
     */
    open fun setRefreshing(refreshing: Boolean) {
        mainActivity?.setRefreshing("fragment_main", refreshing, loadingTag(), isMainFragment())
    }

    /**
     * Positions below the header count are headers. For example, with 2 headers, positions 0 and 1
     * are headers.
     */
    fun isHeaderPosition(position: Int): Boolean = headerViewsCount() > position

    fun itemCount(): Int {
        return adapter?.count ?: 0
    }

    /**
     * Does nothing when the margin has not changed. The first changed value is also kept as the
     * initial margin. The indicator is repositioned only while adapter scrolling is off, that is,
     * while content is being rebound.
     */
    protected fun updateBottomMargin(margin: Int) {
        if (margin != bottomMargin) {
            bottomMargin = margin

            if (initialBottomMargin == 0) {
                initialBottomMargin = margin
            }

            if (isSupportPullToRefresh) {
                val currentAdapter = adapter
                if (currentAdapter != null && !currentAdapter.isScrollEnable) {
                    updateWaitIndicator()
                }
            }
        }
    }

    /**
     * Pushes the current position onto the state's stack and writes the stack into the Bundle.
     */
    fun putScrollPositionData(bundle: Bundle) {
        transferScrollPositionData(bundle)
    }

    /**
     * Posted to the pull-to-refresh layout, so the indicator is cleared after the work already
     * queued on it.
     */
    open fun finishRefreshing() {
        if (state.isNeedProgress()) {
            pullToRefreshLayout.post { setRefreshing(false) }
        }
    }

    override fun onActivated() {}

    /**
     * Only pages other than the search page close an open search. Returning true consumes the back
     * press.
     */
    fun closeSearchIfOpened(): Boolean {
        if (this !is SearchResultFragment && mainActivity?.searchHelper() != null) {
            mainActivity?.closeSearch()
            updateTitle()
            activity?.invalidateOptionsMenu()
            return true
        }
        return false
    }

    /**
     * Closing a search takes precedence over navigating back. A killed fragment never consumes the
     * back press.
     */
    override fun onBackPressed(): Boolean {
        return !isKilled && (closeSearchIfOpened() || navigateBack())
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun onMessageReceived(event: MessageEvent) {
    }

    override fun onDeactivated() {}

    /**
     * Posted to the main handler, so the menu is updated after the current work finishes.
     */
    override fun onStart() {
        super.onStart()

        if (isMainFragment()) {
            App.mainHandler.post {
                mainActivity?.updateMenuState(state)
            }
        }
    }

    /**
     * Sets the top margin of the pull-to-refresh layout to the list banner height, or 0 when the
     * activity has no ad controller.
     */
    fun updateBannerMargin() {
        if (!isKilled && parentFragment != null) {
            val controller = mainActivity?.adController
            val bannerHeight: Int? = if (controller != null) controller.getListBannerHeight() else 0
            with(ViewUtils) { pullToRefreshLayout.setMargins(top = bannerHeight) }
        }
    }

    override fun isBusy(): Boolean = false

    /** The refresh indicator, as a pull to refresh shows it. */
    fun startRefresh() {
        setRefreshing(true)
    }

    /** Reapplies the saved scroll position, as after the list was rebuilt. */
    fun updateScrollPosition() {
        setScrollPosition()
    }

    override fun onResultReceived(value: Boolean?, updateFailed: Boolean?) {}

    override fun onRangeChanged(firstFullyVisibleIndex: Int, lastFullyVisibleIndex: Int) {}

    override fun onShow() {}

    open fun onHide() {}

    open fun isReady(): Boolean = false

    override fun onProgress(progress: Int) {}

    override fun onComplete() {}

    protected open fun useDataViewModel(): Boolean {
        return true
    }

    /**
     * Unlike showEmptyLayout, this attaches pull-to-refresh whether or not the page is the main
     * fragment.
     */
    protected fun showEmptyState() {
        adapter?.isScrollEnable = true
        emptyLayout.showEmpty()
        mainActivity!!.attachPullToRefresh(this, pullToRefreshLayout)
    }

    /**
     * A track list with no parent data does not handle back. If the parent is a track list, it
     * opens a track page for the parent (or for the playing state, when this is the current
     * playlist), reset, and switched to view type 2 if it was a grid. On narrow screens it falls
     * back to getBackFragment. In every other case it returns false.
     */
    override fun navigateBack(): Boolean {
        if (state.isTracksList() && state.parentData() == null) {
            return false
        }
        var parent = state.parentState()
        if (parent != null && parent.isTracksList()) {
            val fragment: BaseFragment = TracksLocalFragment()
            if (state.isCurrentPlaylist()) {
                parent = PlayingService.playingState
            }
            parent.reset()
            if (parent.isGrid()) {
                parent.setViewType(2)
            }
            replaceFragment(fragment.withState(parent))
            return true
        }
        if (!ThemeUtils.isWideScreen()) {
            val fragment = getBackFragment()
            if (fragment != null) {
                replaceFragment(fragment, false)
                return true
            }
        }
        return false
    }

    /**
     * Needs both an activity and a listener. The posted block sets attached once per view and
     * sends an initial not-touching event.
     */
    fun subscribeTouchScrollListener() {
        if (mainActivity != null && touchScrollListener != null) {
            listView?.post {
                if (!attached) {
                    attached = true
                    touchScrollListener?.onTouchScroll(false, null, false)
                }
            }
        }
    }

    /**
     * The offset is the first child's top minus the list's top padding. For example, 30 - 40 gives
     * -10. With no children, the offset is 0.
     */
    fun saveScrollPosition() {
        val list = listView
        if (list != null) {
            scrollPosition = list.firstVisiblePosition
            val firstChild = list.getChildAt(0)
            scrollPaddingTop = if (firstChild != null) firstChild.top - list.paddingTop else 0
        }
    }

    companion object {

        /**
         * Maps types 1 to 6 to list entry animations. Any other type throws.
         */
        fun getListAnimation(type: Int, context: Context): Animation {
            val animationId = when (type) {
                1 -> R.anim.list_scale_in
                2 -> R.anim.list_fade_in
                3 -> R.anim.list_translate_from_bottom
                4 -> R.anim.list_translate_from_left
                5 -> R.anim.list_translate_from_right
                6 -> R.anim.list_hard_scale
                else -> throw IllegalArgumentException("Unknown type of adapter")
            }
            return AnimationUtils.loadAnimation(context, animationId)
        }

        fun hideKeyboard(view: View) {
            val inputMethodManager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }

        /**
         * Posted so that the view can take focus after it is attached, before the keyboard is
         * requested.
         */
        fun showKeyboard(view: View) {
            view.post {
                view.requestFocus()
                val inputMethodManager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
            }
        }
    }
}

/** The side menu holds an item for the state: the page of its source names one. */
private fun MenuFragment.containsState(state: AbsState<*>) =
        fragments.any { it.hostTitle == state.pluginId && it.getStateItemId(state) != null }
