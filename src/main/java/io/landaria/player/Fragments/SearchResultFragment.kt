/*
 * Runs a search screen that lists result categories filtered by the toolbar's search text. Each
 * text change calls loadData, which clears the list for a blank filter or defers to the base
 * loader. Results arrive through onDataReceived, get bound into a SearchAdapter and are then
 * shown, reported as empty or left waiting by onSearchDataLoaded. Clicks are resolved to a
 * category and item and routed through playSearchItem, which opens another screen, plays from the
 * current queue or starts new playback. While the toolbar has a search field, a keyboard height
 * popup reports the visible bottom so the list's bottom margin can clear the keyboard.
 */
package io.landaria.player.Fragments

import android.graphics.ColorFilter
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.TextView
import androidx.fragment.app.Fragment
import io.dropp.player.R
import io.reactivex.Observable
import io.landaria.player.Adapters.SearchAdapter
import io.landaria.player.Datas.SingleActionCategory
import io.landaria.player.Datas.SearchCategory
import io.landaria.player.Datas.StatefulScreen
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Datas.main.AbsAudios
import io.landaria.player.Datas.states.AbsState
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Helpers.actioncontroller.ActionController
import io.landaria.player.Services.PlayingService
import io.landaria.player.Utils.RxUtils
import io.landaria.player.Utils.ThemeUtils
import io.landaria.player.Utils.ToastUtils
import io.landaria.player.Utils.ViewUtils
import kotlin.math.max

abstract class SearchResultFragment : AbsListFragment<AbsState<*>, SearchAdapter, List<SearchCategory<*, *>>>(),
    TextView.OnEditorActionListener {
    /**
     * Created in onViewInitialized only when keyboard tracking is on and an activity exists; its
     * listener is set in onResume and cleared in onDestroyView.
     */
    private var searchHelper: KeyboardHeightPopup? = null
    /**
     * Restored from the saved bundle in onViewInitialized and written back in onSaveInstanceState;
     * only the setter changes it otherwise.
     */
    private var searchWasPerformed = false
    /**
     * Resolved from the theme in onViewInitialized and added to the bottom margin when testing
     * whether the list scrolls.
     */
    private var listItemWaitHeight = 0
    /**
     * When non-null, playSearchItem saves these audios on a background scheduler before it acts on
     * a clicked audio.
     */
    private var searchAudios: AbsAudios<*>? = null


    /**
     * Returns 0 while either the list or the activity is missing, which leaves the keyboard no
     * extra bottom margin.
     */
    private fun computeRemainingHeight(visibleBottom: Int): Int {
        val listView = listView
        val activity = mainActivity
        if (listView == null || activity == null) {
            return 0
        }

        val location = IntArray(2)
        listView.getLocationOnScreen(location)
        // The padding is the list's bottom edge in screen pixels minus the bottom of the visible
        // window frame, clamped at zero. For example, a list at y=200 that is 1600 tall, with the
        // frame ending at 900, gets 200+1600-900 = 900. A frame bottom past 1800 gives 0.
        return max(location[1] + listView.height - visibleBottom, 0)
    }

    override fun updateTitle() {
        setToolbarTitle(ThemeUtils.getString(R.string.search), R.attr.menu_ic_search)
    }

    /**
     * hasMore is reset first; the posted block decides again and is skipped if the fragment
     * detached in the meantime.
     */
    override fun updateWaitIndicator() {
        adapter?.hasMore = false
        listView?.post {
            if (!isNotAttached) {
                val currentAdapter = adapter
                // Not everything loaded: a scrollable list shows the separate wait indicator and
                // hides the inline wait row, while a short list hides the indicator and shows the
                // row through hasMore. Everything loaded, or detached, ends in hideWaitIndicator.
                if (currentAdapter == null || !currentAdapter.isAllLoaded()) {
                    val listScrollable =
                        ViewUtils.isListScrollable(listView, listItemWaitHeight + bottomMargin)
                    val searchAdapter = adapter
                    if (searchAdapter != null) {
                        var showWaitItem = true
                        if (listScrollable) {
                            showWaitIndicator(80)
                            showWaitItem = false
                        } else {
                            super.hideWaitIndicator()
                        }
                        searchAdapter.hasMore = showWaitItem
                    }
                    return@post
                }
            }
            hideWaitIndicator()
        }
    }

    /**
     * Returns null in the usual case, because onCreate turns a missing previous screen into an
     * empty string. Otherwise it rebuilds the recorded fragment class with a cloned state whose
     * filter is restored from previousFilter and whose search links are cleared.
     */
    override fun getBackFragment(): Fragment? {
        AppLogger.debug("#QueueShuffle search previousFragment: state = $state, queue.state = ${PlayingService.playingState}")
        val previousFragment = state.previousFragmentInSearch
        if (previousFragment.isNullOrEmpty()) {
            return null
        }
        val newState = state.clone()
        newState.previousFragmentInSearch = null
        newState.filter = newState.previousFilter
        newState.previousFilter = null
        val args = Bundle().apply {
            putParcelable("extra.state", newState)
            putBoolean("extra.from_search", true)
        }
        val fragment = Fragment.instantiate(requireActivity(), state.previousFragmentInSearch!!, args)
        fragment.withArguments {
            transferScrollPositionData(this, false)
        }
        return fragment
    }

    override fun onChangeColor(filter: ColorFilter?) {
        super.onChangeColor(filter)
        adapter?.notifyDataSetChanged()
    }

    /**
     * Items with no searchItem open their category's own fragment, and then only if it is visible.
     * StatefulScreen categories open a fragment for the position. Everything else is treated as an
     * audio inside a SingleActionCategory.
     */
    fun playSearchItem(response: SearchCategory.SearchItemResponse) {
        updateScrollPosition()

        if (response.searchItem == null) {
            if (response.category.isVisible) {
                switchContent(response.category.fragment, true)
            }
            return
        }

        if (response.category is StatefulScreen) {
            switchContent((response.category as StatefulScreen).createFragment(response.position), true)
            return
        }

        val audio = response.searchItem as AbsAudio
        val position = response.position
        val audios = (response.category as SingleActionCategory).results

        // The save runs off the UI thread, and any error is only logged, so playback below does
        // not wait for it.
        if (searchAudios != null) {
            RxUtils.subscribeWithLog(
                RxUtils.applySchedulers(Observable.fromCallable { saveSearchAudios() }),
                "Error during save audios for filter"
            )
        }

        AppLogger.debug("#QueueShuffle onSearchClick: audios.state = ${audios.state}")

        var start = false
        val activity = mainActivity
        // A streaming audio that is not cached only shows its error text. The audio already
        // playing from the same state just brings up the player.
        if (audio.isStreaming && !AbsAudio.isCachedAudio(audio, false, state)) {
            ToastUtils.show(audio.errorText)
        } else if (audio == PlayingService.currentAudio && PlayingService.playingState == audios.state) {
            activity!!.showPlayer()
        } else {
            // When this list is the queue being played, the clicked position is reused if the
            // queue holds the same audio there; otherwise the audio is looked up. For example,
            // position 4 with a different audio at queue index 4 but this one at 7 plays from 7. A
            // negative result starts fresh playback of the list.
            val queuePosition = if (audios.state == PlayingService.playingState) {
                if (position < PlayingService.audios
                        .size() && PlayingService.audios.getItemOrNull(position) == audio
                ) {
                    position
                } else {
                    PlayingService.audios.indexOf(audio)
                }
            } else -1
            if (queuePosition >= 0) {
                PlayingService.playOnSelect = true
                activity?.playFromQueue(queuePosition)
            } else if (activity != null) {
                activity.startPlayback(audios, position, false, start, true)
            }
        }
    }

    fun setSearchAudios(searchAudios: AbsAudios<*>?) {
        this.searchAudios = searchAudios
    }


    abstract fun saveSearchAudios()

    fun getSearchAudios(): AbsAudios<*>? {
        return searchAudios
    }

    fun getSearchHelper(): KeyboardHeightPopup? {
        return searchHelper
    }

    /**
     * The first call creates the adapter; later calls only swap its categories.
     */
    override fun bindData(categories: List<SearchCategory<*, *>>) {
        if (adapter == null) {
            adapter = SearchAdapter(activity!!, listView, this, categories)
        } else {
            adapter!!.categories = categories
        }
    }

    override fun onDataReceived(data: List<SearchCategory<*, *>>, fromCache: Boolean, invalidate: Boolean) {
        super.onDataReceived(data, fromCache, invalidate)
        onSearchDataLoaded(data)
    }

    /**
     * Always true here, so every text change reloads, and onEditorAction never loads and only
     * hides the keyboard.
     */
    val isSearchEnabled: Boolean
        get() = true


    override fun onViewInitialized(v: View, savedInstanceState: Bundle?) {
        super.onViewInitialized(v, savedInstanceState)
        searchShown = true

        listItemWaitHeight = ThemeUtils.resolveDimension(R.attr.list_item_wait_height, requireContext())
        searchWasPerformed =
            savedInstanceState != null && savedInstanceState.getBoolean("searchWasPerformed", false)

        AppLogger.verbose("search state = $state")

        // An empty filter in state falls back to the text already in the toolbar, and the result
        // is then written back into the search field.
        if (state.filter.isNullOrEmpty()) {
            val prevFilter = mainActivity?.toolbarHelper?.text
            if (!prevFilter.isNullOrEmpty()) {
                state.filter = mainActivity!!.toolbarHelper!!.text
            }
        }
        mainActivity?.setSearchText(state.filter)

        if (mainActivity?.toolbarHelper?.searchEdit != null) {
            mainActivity?.toolbarHelper?.searchEdit?.setOnEditorActionListener(this)
        }
        if (mainActivity != null && mainActivity!!.toolbarHelper != null) {
            mainActivity!!.toolbarHelper!!.setTextChangedListener {
                if (isSearchEnabled) {
                    loadData()
                }
            }
        }

        // A blank filter brings up the keyboard so the user can start typing.
        if (state.filter.isNullOrBlank()) {
            mainActivity?.toolbarHelper?.showKeyboard()
        }

        if (isKeyboardTrackingEnabled()) {
            if (mainActivity != null) {
                searchHelper = KeyboardHeightPopup(mainActivity!!)
            }
            // The popup is shown from a posted block, so it runs after initialization returns
            // rather than during it.
            v.post {
                if (searchHelper != null) {
                    searchHelper!!.show()
                }
            }
        }
    }

    /**
     * Keeps the first three entries and reports whether anything was dropped: a list of 5 loses
     * two entries and returns true, and a list of 3 or fewer is unchanged and returns false.
     */
    fun trimToThreeItems(list: MutableList<*>): Boolean {
        val hasMoreItems = list.size > 3
        while (list.size > 3) {
            list.removeAt(3)
        }

        return hasMoreItems
    }

    override fun createSearchFragment(): SearchResultFragment? {
        return null
    }

    /** Each category has its own controller (SearchCategory.getController). */
    override fun createActionController(data: List<SearchCategory<*, *>>): ActionController? = null

    override fun onProgress(percent: Int) {
        adapter?.notifyDataSetChanged()
    }

    /**
     * Finds the first category whose state item matches, then plays its result at index through
     * the normal click path.
     */
    override fun onRangeChanged(index: Int, item: Int) {
        AppLogger.verbose("playItemInList $index")

        val category = adapter
            ?.categories
            ?.firstOrNull { it.state.item == item }
        val el = category?.results?.get(index)
        if (category != null && el != null) {
            playSearchItem(SearchCategory.SearchItemResponse(category, el, index))
        }
    }


    /**
     * The state argument is required. A missing previous screen is stored as an empty string, so
     * later checks treat null and empty alike.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        state = arguments!!.getParcelable<AbsState<*>>("extra.state")!!
        if (state.previousFragmentInSearch == null) {
            state.previousFragmentInSearch = ""
        }
    }

    /**
     * No categories with a non-blank filter shows a nothing-found message. No categories with a
     * blank filter puts the adapter into waiting mode instead.
     */
    open fun onSearchDataLoaded(categories: List<SearchCategory<*, *>>) {
        if (categories.isEmpty()) {
            if (!state.filter.isNullOrBlank()) {
                view?.post {
                    showEmptyLayout(R.string.nothing_found, ThemeUtils.getString(R.string.try_to_change_searchq))
                }
            } else {
                adapter?.setWaiting(true)
                if (isKeyboardTrackingEnabled()) {
                    updateWaitIndicator()
                }
            }
        } else {
            // With an empty queue, a category whose results equal the queue's own list starts
            // playback at the current queue index before the content is shown.
            if (PlayingService.audios.size() == 0) {
                for (category in categories) {
                    if (category is SingleActionCategory && category.results == PlayingService.audios) {
                        mainActivity?.startPlayback(
                            PlayingService.audios,
                            PlayingService.index,
                            true,
                            true,
                            false,
                            0
                        )
                        break
                    }
                }
            }

            showContent(categories)
        }
    }

    /**
     * Also true when this screen was reached from another one, that is, when
     * previousFragmentInSearch is set.
     */
    override fun isTablet(): Boolean
        = super.isTablet() || !(state.previousFragmentInSearch.isNullOrEmpty())

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The state is written into the arguments as well, so onCreate reads the latest state when
        // the fragment is recreated.
        arguments!!.putParcelable("extra.state", state)
        outState.putBoolean("searchWasPerformed", searchWasPerformed)
    }

    override fun hideWaitIndicator() {
        super.hideWaitIndicator()
        adapter?.hasMore = false
    }

    /**
     * A blank filter stops the refresh spinner if a load is in flight, disposes it and delivers an
     * empty list, which leads onSearchDataLoaded into waiting mode.
     */
    override fun loadData(invalidate: Boolean) {
        state.filter = mainActivity?.toolbarHelper?.text
        if (state.filter.isNullOrBlank()) {
            if (loadDisposable != null && !loadDisposable!!.isDisposed) {
                pullToRefreshLayout.post { setRefreshing(false) }
            }
            loadDisposable?.dispose()
            onDataReceived(emptyList<SearchCategory<*, *>>(), false, invalidate)
        } else {
            super.loadData(invalidate)
        }
    }

    /**
     * Undoes what onViewInitialized and onResume set up: the shown flag, the keyboard listener and
     * the editor listener, then resets search in the activity.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        searchShown = false

        searchHelper?.clearListener()
        if (mainActivity != null && mainActivity!!.toolbarHelper != null && mainActivity!!.toolbarHelper!!.searchEdit != null) {
            mainActivity!!.toolbarHelper!!.searchEdit?.setOnEditorActionListener(null)
        }
        mainActivity?.resetSearch()
    }

    override fun onComplete() {
        adapter?.notifyDataSetChanged()
    }

    fun setSearchWasPerformed(searchWasPerformed: Boolean) {
        this.searchWasPerformed = searchWasPerformed
    }

    /**
     * Extra adapter rows are ignored; any other position is mapped to its category and item and
     * played.
     */
    fun onResultClick(position: Int) {
        val adapter = this.adapter
        if (adapter?.isExtraItem(position) != true) {
            val response = SearchCategory.findItemAt(this.adapter!!.categories, position)
            playSearchItem(response)
        }
    }

    override fun onResume() {
        super.onResume()

        searchHelper?.setListener { visibleBottom ->
            updateBottomMargin(computeRemainingHeight(visibleBottom))
        }
    }

    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // Search, done, go and next are consumed by returning true; other actions return false and
        // keep their default handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH
            || actionId == EditorInfo.IME_ACTION_DONE
            || actionId == EditorInfo.IME_ACTION_GO
            || actionId == EditorInfo.IME_ACTION_NEXT
        ) {
            if (!isSearchEnabled) {
                loadData()
            }

            mainActivity?.toolbarHelper?.hideKeyboard()

            return true
        }
        return false
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        onResultClick(position)
    }

    /**
     * Opens the item's menu anchored on its dots view when the row has one; the click is always
     * consumed.
     */
    override fun onItemLongClick(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long
    ): Boolean {
        val overflow = view!!.findViewById<View>(R.id.imageDots)
        if (overflow != null) {
            adapter?.selectItem(position, overflow)
        }
        return true
    }

    /**
     * Ready only when this screen's state is the one the player is using.
     */
    override fun isReady(): Boolean
        = state == PlayingService.playingState

    /** The keyboard height is followed only while the toolbar shows the search field. */
    fun isKeyboardTrackingEnabled(): Boolean = mainActivity?.toolbarHelper?.searchEdit != null

    /**
     * The flag is shared by every instance, since it lives in the companion.
     */
    companion object {
        /** Set while a search result screen has its view. */
        private var searchShown = false

        fun isSearchShown(): Boolean = searchShown

        /**
         * True when either of the two ThemeUtils version checks passes.
         */
        val isSearchAvailable: Boolean
            get() = ThemeUtils.isArmVersion() || ThemeUtils.isX86Version()
    }
}
