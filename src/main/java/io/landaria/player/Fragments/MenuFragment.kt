/*
 * Drives the app's sliding navigation menu. It loads MenuController pages from App.globalState and
 * inflates each page's layout. It shows their scroll views in a ViewPager and adds fixed Settings,
 * Equalizer and store items below them, plus an optional trial banner. A click runs through
 * onClick: selectMenuItem updates the highlight, then the code starts an activity or calls
 * selectItem, which asks MainActivity to open the page's fragment. Accent colours arrive through
 * onColorFilterChanged and spread to pages and items via applyTint and applyItemColors. The
 * lateinit views set in onViewInitialized must exist before the selection, tab and colour methods
 * run.
 */
package io.landaria.player.Fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.ColorFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import io.dropp.player.R
import io.landaria.player.AbsMainActivity
import io.landaria.player.Activities.BaseActivity
import io.landaria.player.Activities.BuyActivity
import io.landaria.player.Activities.EqualizerActivity
import io.landaria.player.Activities.PrefActivity
import io.landaria.player.Activities.StoreActivity
import io.landaria.player.App
import io.landaria.player.Datas.enums.ResolvedLicense
import io.landaria.player.Datas.states.AbsState
import io.landaria.player.Helpers.Analytics.events.AnalyticsEvents
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Helpers.SystemBarTinter
import io.landaria.player.MainActivity
import io.landaria.player.Utils.ColorUtils
import io.landaria.player.Utils.IntentUtils
import io.landaria.player.Utils.SystemUtils
import io.landaria.player.Utils.ThemeUtils
import io.landaria.player.Views.Compound.CompoundMenuItem
import io.landaria.player.menu.MenuController
import io.landaria.player.menu.VkMenuController

/**
 * Registers itself as the activity's colour-filter callback and as the ViewPager's page listener,
 * so accent changes and swipes both come back here.
 */
class MenuFragment : BaseFragment(), AbsMainActivity.ColorFilterCallback, ViewPager.OnPageChangeListener {
    private lateinit var pagerAdapter: PagesAdapter
    /**
     * Empty until onViewInitialized fills it from App.globalState, which is why several methods
     * return early when it has no elements.
     */
    private var pages: List<MenuController> = mutableListOf()
    var itemsBackgroundColored = false
        private set
    var itemsColored = false
        private set
    var iconsUnselectedColored = false
        private set
    /**
     * Theme-supplied darkening factor; when it is 0, applyItemColors reuses the shared accent
     * filter instead of building a new one.
     */
    private var darkerPercent = 0.0f
    /**
     * Saved under "item" in onSaveInstanceState and read back first in onViewInitialized, so the
     * highlight survives recreation.
     */
    var selectedItemId = 0
        private set
    /**
     * Set only when the theme enables the count layout; otherwise updateCountPanel does nothing.
     */
    private var countPanel: View? = null
    /**
     * Created only by addStatusBarPanel, so onColorFilterChanged checks isInitialized before
     * touching it.
     */
    private lateinit var statusBarPanel: FrameLayout
    lateinit var topPanel: LinearLayout

    private lateinit var viewPager: ViewPager
    private lateinit var layerDim: View
    private lateinit var sidebar: RelativeLayout
    /**
     * Stays null unless the theme asks for a coloured menu background, so colour code reaches it
     * with safe calls.
     */
    private var menuBackground: View? = null
    private var topPanelBackground: View? = null
    private lateinit var tabPanelBackground: View

    /**
     * Starts at -1 so the first selectTab call passes the same-tab guard whatever the index.
     */
    private var lastTabIndex = -1

    /**
     * A mode index from 0 to 3, not a tab number. While it is 0, selectTab ignores every request.
     * Index 2 shows the dim layer.
     */
    var currentPageIndex = 0
        private set

    /**
     * Until initPagesViews runs, onPageChanged only records the index and refreshes the adapter.
     */
    private var pagesInitialized = false

    private var trialView: View? = null
    private var trialContainer: LinearLayout? = null
    private lateinit var settingsItem: CompoundMenuItem
    private lateinit var equalizerItem: CompoundMenuItem
    private lateinit var additionalMenuItems: ViewGroup
    /**
     * The last vertical padding applied. It starts null so the first updatePadding call always
     * applies.
     */
    private var paddingValue: Int? = null
    /**
     * Starts null so the first setHidden call always reaches the controllers, whichever value it
     * gets.
     */
    private var hidden: Boolean? = null

    private var extraMenuItem: CompoundMenuItem? = null

    val fragments: List<MenuController>
        get() = pages

    /**
     * Guards showTrial and hideTrialIfNeeded against repeats, and makes updatePadding pick the
     * full padding instead of half.
     */
    private var trialShown = false
    /**
     * Holds the delayed check from scheduleDelayedCheck. onDestroyView clears all its callbacks.
     */
    private val handler = Handler()

    override val layoutId get() =
            R.layout.menu

    fun onStoreOpened() {
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("item", this.selectedItemId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registers as a colour-filter callback as soon as the fragment is created, before any
        // view exists.
        absMainActivity!!.registerColorFilterCallback(this)
    }

    /**
     * The order matters here. The fixed items are created first because selectMenuItem uses them.
     * Each controller builds its layout before PagesAdapter is made, since the adapter
     * dereferences every scrollView with !!. The pages are attached before the first selection is
     * applied.
     */
    override fun onViewInitialized(view: View, savedInstanceState: Bundle?) {
        // Stops silently if the fragment is not attached to an activity.
        val fragmentActivity = activity ?: return
        setupAdditionalItems(view)
        itemsColored = ThemeUtils.resolveBoolean(R.attr.menu_sliding_items_colored, context!!)
        itemsBackgroundColored = ThemeUtils.resolveBoolean(R.attr.menu_sliding_items_background_colored, context!!)
        iconsUnselectedColored = ThemeUtils.resolveBoolean(R.attr.menu_sliding_items_icons_unselected_colored, context!!)
        darkerPercent = ThemeUtils.resolveFloat(R.attr.menu_sliding_colored_darker_percent, context!!)
        if (ThemeUtils.resolveBoolean(R.attr.menu_sliding_background_colored, context!!)) {
            menuBackground = view.findViewById(R.id.menuBackground)
        }
        if (ThemeUtils.resolveBoolean(R.attr.menu_sliding_top_panel_background_colored, context!!)) {
            topPanelBackground = view.findViewById(R.id.menuTopPanelBackground)
        }
        layerDim = view.findViewById(R.id.layerDim)
        layerDim.setOnClickListener { dismissVkSetup() }
        sidebar = view.findViewById(R.id.sidebar)
        topPanel = view.findViewById(R.id.topPanel)
        // Only one panel goes on top of topPanel: the count panel when the theme enables it,
        // otherwise a status-bar spacer when the status bar is transparent.
        if (ThemeUtils.resolveBoolean(R.attr.menu_count_layout_show, fragmentActivity)) {
            addCountPanel()
        } else if (absMainActivity!!.isStatusBarTransparent) {
            addStatusBarPanel()
        }
        pages = App.globalState.getMainMenuItems(this)
        viewPager = view.findViewById(R.id.viewPager)
        viewPager.setOnPageChangeListener(this)
        val tinter = absMainActivity!!.systemBarTinter
        if (tinter != null) {
            tinter.addViews(listOf(SystemBarTinter.createContent(sidebar, false, false, true, false), SystemBarTinter.createContent(view.findViewById<View>(R.id.menuWithoutBackground), true, false, false, false)), 1)
        }
        val inflater = LayoutInflater.from(activity)
        // Each page is inflated with viewPager as parent, so it gets layout params but is not
        // attached yet.
        for (j in pages) {
            j.buildLayout(inflater.inflate(j.getLayoutId(), viewPager, false), fragmentActivity)
            j.setOnItemClickListener(this::onClick)
        }
        pagerAdapter = PagesAdapter(pages)
        viewPager.adapter = pagerAdapter
        initPagesViews(sidebar)
        updateSidebarHeight()

        absMainActivity!!.registerColorFilterCallback(this)

        // Applies the current accent at once when the activity already has a filter, instead of
        // waiting for the next change.
        AbsMainActivity.accentColorFilter?.let { onColorFilterChanged(it) }

        // Priority order: saved state, then the host activity type (PrefActivity or
        // EqualizerActivity), then the default page's first item.
        selectedItemId = when {
            savedInstanceState != null -> savedInstanceState.getInt("item", 0)
            absMainActivity is PrefActivity -> R.id.menuSettings
            absMainActivity is EqualizerActivity -> R.id.menuEqualizer
            else -> getDefaultItemId()
        }

        selectMenuItem(selectedItemId)
    }

    private class PagesAdapter(
        pages: List<MenuController>
    ) : PagerAdapter() {

        /**
         * Takes a snapshot of the controllers' scroll views when the adapter is built. Later
         * changes to the controllers are not seen here.
         */
        private val views = pages.map { it.scrollView!! }

        /**
         * A view outside the reported count gives POSITION_NONE, so notifyDataSetChanged in
         * onPageChanged makes the ViewPager drop it.
         */
        override fun getItemPosition(`object`: Any): Int {
            val index = views.indexOf(`object`)
            val itemCount = count
            return if (index in 0 until itemCount) index else POSITION_NONE
        }

        override fun getCount() = 1

        /**
         * The view itself is the page key. It is added to the container and returned, which
         * isViewFromObject matches by equality.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            return views[position].apply(container::addView)
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }

        override fun isViewFromObject(view: View, `object`: Any) = view == `object`
    }

    /**
     * Cancels any pending delayed check so it cannot touch views after they are gone, then tells
     * every controller it is hidden.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        handler.removeCallbacksAndMessages(null)
        if (absMainActivity != null) {
            absMainActivity?.unregisterSlideListener(this)
        }
        for (controller in pages) {
            controller.onHide()
        }
    }

    /**
     * A spacer exactly statusBarHeight tall, put at index 0 of topPanel so the menu content starts
     * below the status bar.
     */
    private fun addStatusBarPanel() {
        statusBarPanel = FrameLayout(activity!!)
        val statusBarHeight = absMainActivity!!.statusBarHeight
        statusBarPanel.layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight)
        statusBarPanel.setBackgroundResource(ThemeUtils.resolveResourceId(R.attr.menu_sliding_statusbar_background, context!!))
        topPanel.addView(statusBarPanel, 0)
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Selects the first menu item of the first page whose hostTitle equals the tag. If no page
     * matches, nothing happens.
     */
    fun selectMenuItemByTag(tag: String) {
        pages.find { it.hostTitle == tag }?.let {
            selectedItemId = it.getMenuItems()[0].id
            selectMenuItem(selectedItemId)
        }
    }

    /**
     * Reselects only when the state maps to an item and that item differs from the page's current
     * itemId, or when forced or the state is modified. A null item id returns early.
     */
    fun selectItemByState(state: AbsState<*>, force: Boolean) {
        AppLogger.debug("#QueueShuffle selectMenuItemByState: $state")
        val page = pages.find { it.hostTitle == state.pluginId }
        if (page != null) {
            val itemId = page.getStateItemId(state) ?: return
            if (itemId != page.itemId || force || state.isModified) {
                selectedItemId = itemId
                selectMenuItem(itemId)
            }
        }
    }

    /**
     * True only when the page for the state's plugin has an itemId equal to selectedItemId.
     */
    fun isStateSelected(state: AbsState<*>): Boolean {
        val isPluginSelected = pages.find { it.hostTitle == state.pluginId }?.let {
            it.itemId == selectedItemId
        } ?: false
        if (isPluginSelected) {
            return true
        }
        return false
    }

    /**
     * Runs 1200 ms after Settings or Equalizer is started. On phones it closes the menu, then it
     * reapplies the highlight. It skips everything if the fragment has detached by then.
     */
    private fun scheduleDelayedCheck() {
        handler.postDelayed({
            if (isNotAttached) return@postDelayed
            if (!ThemeUtils.isTablet()) {
                absMainActivity!!.toggleMenu(false)
            }
            selectMenuItem(selectedItemId)
        }, 1200)
    }

    /**
     * Attaches every controller to the sidebar, then forces onPageChanged with the unchanged index
     * so the tab and dim-layer state is applied once.
     */
    private fun initPagesViews(view: ViewGroup) {
        for (controller in pages) {
            controller.attachTo(view)
        }
        tabPanelBackground = view.findViewById(R.id.tabPanelBackground)
        pagesInitialized = true
        onPageChanged(currentPageIndex, true)
    }

    /**
     * With darkerPercent 0 the item gets the accent colour and the shared accent filter. Otherwise
     * both come from the darkened accent. A null item is ignored.
     */
    fun applyItemColors(item: CompoundMenuItem?) {
        val color: Int
        val filter: ColorFilter?
        if (darkerPercent != 0f) {
            color = ColorUtils.darken(AbsMainActivity.accentColor, darkerPercent)
            filter = ColorUtils.createMultiplyFilter(color)
        } else {
            color = AbsMainActivity.accentColor
            filter = AbsMainActivity.accentColorFilter
        }
        item?.setImageItemColor(filter)
        item?.setTitleItemColor(color)
    }

    /**
     * Changes only the visuals and the active tab; selectedItemId is not assigned here. For
     * Settings, Equalizer or the store it restores the tab saved under "slidingmenu_last_tab_id".
     * Otherwise it selects the tab of the first page that owns the item.
     */
    private fun selectMenuItem(itemId: Int) {
        if (pages.isEmpty()) {
            return
        }
        // This local overload compares the outer itemId with the id of one fixed item.
        fun selectMenuItem(view: CompoundMenuItem, id: Int) {
            if (itemsColored) {
                if (itemId == id) {
                    applyItemColors(view)
                } else {
                    view.setTitleItemColor(null)
                    view.setImageItemColor(null)
                }
            }
            // Background tinting of the fixed items happens only when the theme enables both
            // coloured backgrounds and coloured unselected icons.
            if (itemsBackgroundColored && iconsUnselectedColored) {
                view.background.colorFilter = if (itemId == id) AbsMainActivity.accentColorFilter else null
            }
            view.isSelected = (itemId == id)
        }
        for (p in pages) {
            // A page whose contentView is null is not asked to select.
            p.contentView?.let {
                p.selectItem(itemId)
            }
        }
        selectMenuItem(equalizerItem, R.id.menuEqualizer)
        selectMenuItem(settingsItem, R.id.menuSettings)
        if (itemId == R.id.menuSettings || itemId == R.id.menuEqualizer || itemId == R.id.menuStore) {
            selectTab(App.preferences.getInt("slidingmenu_last_tab_id", 0))
        } else {
            pages.forEachIndexed { index, page ->
                if (page.getItemById(itemId) != null) {
                    selectTab(index)
                    // This return leaves the whole selectMenuItem call after the first matching
                    // page, so later pages are not checked.
                    return
                }
            }
        }
    }

    /**
     * Always updates the highlight. Navigation happens only when a page owns the id: the page
     * builds an entry, MainActivity shows its fragment (showFragment in intent mode, openFragment
     * otherwise), and the entry's tag is sent to analytics.
     */
    fun selectItem(id: Int, intentMode: Boolean) {
        selectedItemId = id
        selectMenuItem(selectedItemId)
        val page = findPageByItemId(id)
        if (page != null) {
            val entry = page.createPage(id)
            val adController = mainActivity!!.adController
            // Lets the ad controller decide on an interstitial, with zero delay, before the
            // fragment switch.
            adController?.checkShowInterstitialWithDelay(0)
            if (intentMode) {
                mainActivity!!.showFragment(entry.fragment)
            } else {
                mainActivity!!.openFragment(entry.fragment, false, true, true)
            }
            App.analyticManager.sendEvent(entry.tag)
        }
    }

    private fun findPageByItemId(id: Int) =
        pages.find { it.getItemById(id) != null }

    /**
     * Acts only on a real change. It toggles every controller and shows or hides the fixed items
     * container together with them.
     */
    private fun setHidden(hidden: Boolean) {
        if (this.hidden == null || this.hidden != hidden) {
            for (controller in pages) {
                controller.setHidden(hidden)
            }
            additionalMenuItems.visibility = if (hidden) View.GONE else View.VISIBLE
            this.hidden = hidden
        }
    }

    /**
     * An unchanged index is ignored unless forced. For example, going from 2 to 3 calls
     * selectTab(1) and recalculates the height, while going from 0 to 3 only retints.
     * currentPageIndex is set before selectTab so its guard sees the new mode.
     */
    fun onPageChanged(index: Int, forced: Boolean = false) {
        if (index == currentPageIndex && !forced) {
            return
        }

        val prevIndex = currentPageIndex
        currentPageIndex = index
        // Runs before the pagesInitialized check, so the adapter is refreshed even on early calls.
        pagerAdapter.notifyDataSetChanged()

        if (!pagesInitialized) {
            return
        }

        tabPanelBackground.isActivated = index != 0
        layerDim.visibility = if (index == 2) View.VISIBLE else View.GONE
        when (index) {
            1, 2 -> selectTab(0)
            3 -> when (prevIndex) {
                1, 2 -> {
                    selectTab(1)
                    updateSidebarHeight()
                }
                else -> applyTint(AbsMainActivity.accentColor)
            }
            else -> applyTint(AbsMainActivity.accentColor)
        }

        // Every controller hears the new mode index, whether or not a tab changed.
        for (controller in pages) {
            controller.onItemSelected(index)
        }
    }

    /**
     * Darkens the given colour by darkerPercent, wraps it in a multiply filter and pushes both to
     * every page.
     */
    private fun applyTint(tintColor: Int) {
        val tintedColor = ColorUtils.darken(tintColor, darkerPercent)
        val tintedFilter = ColorUtils.createMultiplyFilter(tintedColor)
        for (controller in pages) {
            controller.applyColorFilter(tintedColor, tintedFilter)
        }
    }

    /**
     * Tints the menu and top-panel backgrounds, the page edges and the tabs, then the fixed items.
     * An item's background takes the filter when it is selected, or whenever unselected icons are
     * not coloured.
     */
    override fun onColorFilterChanged(colorFilter: ColorFilter) {
        fun applyColorToItem(item: CompoundMenuItem) {
            if (itemsColored) {
                if (item.isSelected) {
                    applyItemColors(item)
                } else {
                    item.setTitleItemColor(null)
                    item.setImageItemColor(null)
                }
            }
            if (itemsBackgroundColored && (item.isSelected || !iconsUnselectedColored)) {
                item.background.colorFilter = colorFilter
            }
        }

        menuBackground?.background?.colorFilter = colorFilter
        topPanelBackground?.let { it.background?.colorFilter = colorFilter }

        for (i in pages) {
            // The edge colour comes from AbsMainActivity's current accent values, not from the
            // colorFilter argument.
            i.contentView?.let { i.applyEdgeColorFilter(AbsMainActivity.accentColor, AbsMainActivity.accentColorFilter) }
        }

        applyTint(AbsMainActivity.accentColor)
        if (absMainActivity!!.isStatusBarTransparentColored && ::statusBarPanel.isInitialized) {
            // The status bar spacer gets the accent darkened by a fixed 0.55, but only when the
            // activity reports a transparent coloured status bar.
            statusBarPanel.setBackgroundColor(ColorUtils.darken(AbsMainActivity.accentColor, 0.55f))
        }
        applyColorToItem(equalizerItem)
        applyColorToItem(settingsItem)
        extraMenuItem?.let(::applyColorToItem)
    }

    /**
     * Consumes the dismissal only in mode 2. It clears the
     * "slidingmenu_first_launch_after_setup_vk" flag, goes back to mode 1 and returns true; in any
     * other mode it returns false.
     */
    fun dismissVkSetup(): Boolean {
        if (currentPageIndex == 2) {
            App.preferences.edit()
                    .putBoolean("slidingmenu_first_launch_after_setup_vk", false)
                    .apply()
            onPageChanged(1)
            return true
        }
        return false
    }

    /**
     * True when the page owning the current selection has the VK controller's plugin id as its
     * hostTitle.
     */
    fun isVkSelected() = findPageByItemId(selectedItemId)?.hostTitle == VkMenuController.pluginId()

    fun updateCountPanel() {
        val view = countPanel ?: return
        val countTracksView = view.findViewById<TextView>(R.id.textTotalTracks)
        val countHoursView = view.findViewById<TextView>(R.id.textTotalHours)
        // The play count is read as a Long that defaults to 0. The grouping below turns 1234567
        // into "1 234 567": spaces go in after every third reversed digit, then the string is
        // reversed back and trimmed, so 123 stays "123".
        val songsCount = App.preferences.getLong("songs_played", 0L)
        val songsDuration = App.preferences.getLong("songs_seconds_played", 0L)
        // Groups the digits by three, separated with spaces
        countTracksView.text = songsCount.toString().reversed().fold(StringBuilder()) { sb, c -> sb.append(c).apply { if (sb.length % 4 == 3) sb.append(" ") } }.toString().reversed().trim()
        // The total listening time comes from "songs_seconds_played" and is passed to
        // SystemUtils.formatDuration.
        countHoursView.text = SystemUtils.formatDuration(songsDuration, false)
    }

    /**
     * On API 21 and above the panel is blurred. It is filled with counts before it is put at index
     * 0 of topPanel.
     */
    private fun addCountPanel() {
        val inflater = LayoutInflater.from(activity)
        countPanel = inflater.inflate(R.layout.menu_count_panel, topPanel, false)
        if (Build.VERSION.SDK_INT >= 21)
            PlaybackFragment.applyBlur(countPanel!!)
        updateCountPanel()
        topPanel.addView(countPanel, 0)

    }

    fun refresh() = updateSidebarHeight()

    // EqualizerActivity's call when an activity the menu started returns: the settings may have changed the menu
    fun getCircleProgressColored() = refresh()

    /**
     * First hides the items and sets the padding for the shown case. After layout it measures the
     * tallest page content. For example, a pager 800 px high with content 900 px high does not
     * fit, so the items stay hidden. The "menuitems_check" preference also forces them hidden.
     */
    fun updateSidebarHeight() {
        if (pages.isEmpty()) { // Иногда здесь может не быть ни одного элемента
            return
        }
        setHidden(true)
        updatePadding(false)
        viewPager.post(Runnable {
            var fitHeight = 0
            // fitHeight ends as the largest content height. A page without contentView counts as
            // 0.
            fragments.forEach {
                if (fitHeight < (it.contentView?.height ?: 0)) {
                    it.contentView?.height?.let { height ->
                        fitHeight = height
                    }
                }
            }
            // Если высоты панелька достаточно для контента - не скрываем контент
            val fitsInScreen = viewPager.height >= fitHeight
            val checkedMode = App.preferences.getBoolean("menuitems_check", false)
            updatePadding(checkedMode, fitsInScreen)
            setHidden(!fitsInScreen || checkedMode)
        })
    }

    /**
     * Runs only once, while attached, and only when every page already has a contentView. It adds
     * the banner to each controller and to the menu's own container, then re-measures because the
     * content grew.
     */
    fun showTrial() {
        if (trialShown || isNotAttached || pages.isEmpty()) {
            return
        }
        if (pages.any { it.contentView == null }) {
            return
        }
        for (controller in pages) {
            controller.addTrialView(context!!)
        }
        addTrialView(context!!)
        trialShown = true
        updateSidebarHeight()
    }

    /**
     * Skips pages without a contentView, clears the flag and re-measures the height.
     */
    fun hideTrialIfNeeded() {
        if (!trialShown || isNotAttached) {
            return
        }
        for (controller in pages) {
            if (controller.contentView != null) {
                controller.removeTrialView()
            }
        }
        removeTrialView()
        trialShown = false
        updateSidebarHeight()
    }

    /**
     * Inflated against additionalMenuItems so layoutParams is not null, which addTrialViewsTo
     * needs, but the view is added to trialContainer.
     */
    private fun addTrialView(context: Context) {
        val inflater = LayoutInflater.from(context)
        trialView = inflater.inflate(R.layout.menu_trial, additionalMenuItems, false)
        addTrialViewsTo(trialView!!)
        trialContainer?.addView(trialView)
    }

    private fun removeTrialView() {
        trialContainer?.removeView(trialView)
        trialView = null
    }

    /**
     * Uses the page whose hostTitle equals AbsState.defaultTag(), or the first page if none
     * matches, and returns that page's first menu item id.
     */
    private fun getDefaultItemId(): Int {
        val hostTitle = AbsState.defaultTag()
        val defaultFragment = pages.find {
            it.hostTitle == hostTitle
        } ?: pages[0]
        return defaultFragment.getMenuItems()[0].id
    }

    /**
     * Store clicks always open StoreActivity and leave the selection alone. Because selectMenuItem
     * does not assign selectedItemId, the checks below still compare against the previous
     * selection.
     */
    fun onClick(item: View?, id: Int) {
        if (id == R.id.menuStore) {
            startActivity(Intent(App.instance, StoreActivity::class.java))
            onStoreOpened()
            App.analyticManager.sendEvent("store")
            return
        }
        val activity = absMainActivity!!
        val isMainActivity = activity is MainActivity
        // Outside MainActivity every item is highlighted first. Inside it only Settings and
        // Equalizer are, since other items are highlighted later by selectItem.
        if ((!isMainActivity || id == R.id.menuEqualizer || id == R.id.menuSettings) && selectedItemId != id) {
            selectMenuItem(id)
        }
        if (!isMainActivity) {
            when (id) {
                R.id.menuSettings -> {
                    // Clicking the item that is already selected only toggles the menu instead of
                    // starting the activity again.
                    if (selectedItemId != R.id.menuSettings) {
                        activity.startActivityWithAnim(PrefActivity::class.java)
                        scheduleDelayedCheck()
                    } else {
                        activity.toggleMenu(true)
                    }
                    App.analyticManager.sendEvent("settings")
                }
                R.id.menuEqualizer -> {
                    if (selectedItemId != R.id.menuEqualizer) {
                        activity.startActivityWithAnim(EqualizerActivity::class.java)
                        scheduleDelayedCheck()
                    } else {
                        activity.toggleMenu(true)
                    }
                    App.analyticManager.sendEvent("equalizer")
                }
                else -> {
                    // Other items bring MainActivity forward with the item id in the "itemId"
                    // extra and the ".menu_item" action.
                    val intent = Intent(activity, MainActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                            .putExtra("itemId", id)
                    intent.action = ".menu_item"
                    activity.startActivity(intent)
                    activity.overridePendingTransition(R.anim.activity_end_enter, R.anim.activity_end_exit)
                }
            }
        } else {
            when (id) {
                R.id.menuSettings -> {
                    activity.startActivityWithAnim(PrefActivity::class.java)
                    scheduleDelayedCheck()
                    App.analyticManager.sendEvent("settings")
                }
                R.id.menuEqualizer -> {
                    activity.startActivityWithAnim(EqualizerActivity::class.java)
                    scheduleDelayedCheck()
                    App.analyticManager.sendEvent("equalizer")
                }
                else -> selectItem(id, false)
            }
        }
    }

    /**
     * The first controller that returns true consumes the result; if none does, the base handling
     * runs.
     */
    override fun onActivityResult(request: Int, result: Int, data: Intent?) {
        for (p in pages) {
            if (p.onActivityResult(request, result, data)) {
                return
            }
        }
        super.onActivityResult(request, result, data)
    }

    /**
     * Ignored in mode 0 or when the tab is already current. Otherwise it saves the index, makes
     * only that page active, retints and moves the ViewPager.
     */
    fun selectTab(index: Int) {
        if (currentPageIndex == 0 || lastTabIndex == index) {
            return
        }
        App.preferences.edit()
                .putInt("slidingmenu_last_tab_id", index)
                .apply()
        for (i in pages.indices) {
            pages[i].setActive(i == index)
        }
        applyTint(AbsMainActivity.accentColor)
        viewPager.currentItem = index
        lastTabIndex = index
    }

    /**
     * The padding is 0 when the items should hide and the content is not known to fit, or when
     * forced. Otherwise it is DEFAULT_PADDING with the trial shown and half of it without. It is
     * reapplied only when that value changes.
     */
    private fun updatePadding(shoudItemsHidden: Boolean = App.preferences.getBoolean("menuitems_check", false),
                              fitsOnScreen: Boolean? = null,
                              forceZero: Boolean = false) {
        val verticalPadding = if (shoudItemsHidden && (fitsOnScreen != true) || forceZero) {
            0
        } else if (trialShown) {
            DEFAULT_PADDING
        } else {
            DEFAULT_PADDING / 2
        }
        if (paddingValue == null || paddingValue != verticalPadding) {
            for (controller in pages) {
                controller.contentView?.apply {
                    controller.setPaddingVertical(verticalPadding)
                }
            }
            trialContainer?.setPadding(0, verticalPadding, 0, verticalPadding)
            paddingValue = verticalPadding
        }
    }

    /**
     * Required by ViewPager.OnPageChangeListener; scroll state is not used.
     */
    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    /**
     * A swipe to another page selects the matching tab.
     */
    override fun onPageSelected(position: Int) {
        selectTab(position)
    }

    /**
     * Builds the fixed block in this order: trial container, Settings, Equalizer, store. The trial
     * container keeps its content at the bottom and does not clip, so the banner can draw past its
     * bounds.
     */
    private fun setupAdditionalItems(view: View) {
        trialContainer = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            clipChildren = false
            clipToPadding = false
            gravity = Gravity.BOTTOM
        }

        additionalMenuItems = view.findViewById(R.id.additionalMenuItems)
        additionalMenuItems.clipChildren = false
        additionalMenuItems.clipToPadding = false
        val lp = additionalMenuItems.layoutParams as RelativeLayout.LayoutParams
        // Keeps an 18 dp gap below the fixed items.
        lp.bottomMargin = ThemeUtils.dpToPx(18)
        additionalMenuItems.layoutParams = lp

        val inflater = LayoutInflater.from(context)
        settingsItem = inflater.inflate(ThemeUtils.resolveResourceId(R.attr.menu_item_settings_layout, context!!), additionalMenuItems, false) as CompoundMenuItem
        equalizerItem = inflater.inflate(ThemeUtils.resolveResourceId(R.attr.menu_item_equalizer_layout, context!!), additionalMenuItems, false) as CompoundMenuItem
        settingsItem.setOnClickListener {
            onClick(settingsItem, R.id.menuSettings)
        }
        equalizerItem.setOnClickListener {
            onClick(equalizerItem, R.id.menuEqualizer)
        }

        additionalMenuItems.addView(trialContainer)
        additionalMenuItems.addView(settingsItem)
        additionalMenuItems.addView(equalizerItem)
        // The extra item opens the store
        extraMenuItem = inflater.inflate(R.layout.menu_item_store, additionalMenuItems, false) as CompoundMenuItem
        extraMenuItem!!.setOnClickListener { onClick(extraMenuItem, R.id.menuStore) }
        additionalMenuItems.addView(extraMenuItem)
    }

    /**
     * With no resolved license yet, the trial banner is neither shown nor hidden. Locked shows it
     * and any other value hides it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (App.instance.license != null) {
            if (App.instance.license == ResolvedLicense.Locked) {
                showTrial()
            } else {
                hideTrialIfNeeded()
            }
        }
    }

    fun setupTrialView(view: View) = addTrialViewsTo(view)

    /**
     * Sizes and styles the banner from theme attributes. Clicking it opens BuyActivity with "menu"
     * as the source.
     */
    fun addTrialViewsTo(view: View) {
        val lp = view.layoutParams
        lp.height = ThemeUtils.resolveDimension(R.attr.menu_trial_height, context!!)
        view.setBackgroundResource(ThemeUtils.resolveResourceId(R.attr.menu_trial_background, context!!))
        view.setOnClickListener {
            openPromo(null, "menu", BuyActivity::class.java)
        }
    }

    /**
     * activityClass wins over moduleId. If both are null nothing opens, but the banner analytics
     * still fire when screenName is given.
     */
    fun openPromo(screenName: String? = null, source: String, activityClass: Class<out BaseActivity?>?,
                  moduleId: String? = null) {
        val c: Activity = requireActivity()
        if (activityClass != null) {
            c.startActivity(Intent(c, activityClass).putExtra("source", source))
        } else if (moduleId != null) {
            // The store page is opened with the UTM parameters below attached.
            IntentUtils.openStorePageFor(c, moduleId, true, mapOf(
                    "utm_source" to "landaria",
                    "utm_medium" to "banner_list"
            ))
        }
        // onStoreOpened is called only when exactly StoreActivity was started.
        if (activityClass === StoreActivity::class.java) {
            onStoreOpened()
        }
        screenName?.let {
            App.analyticManager.sendEvent(
                    AnalyticsEvents.Event.BANNER_CLICK.eventName) {
                putString("banner_name", it)
            }
        }
    }

    fun getCurrentItemId() = selectedItemId

    fun onLicenseActivated() = hideTrialIfNeeded()

    fun onLicenseDeactivated() = showTrial()

    /**
     * Refreshes the play counts each time the menu opens.
     */
    fun onMenuOpened() = updateCountPanel()

    companion object {

        // Computed once, when the companion object is first used.
        private val DEFAULT_PADDING = ThemeUtils.dpToPx(15)
    }
}
