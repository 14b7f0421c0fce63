/*
 * Builds and styles one scrollable menu page for MenuFragment. buildLayout takes the page's
 * content view and lets the subclass register its items through onCreateItems and setupItem. It
 * then appends an outer column holding an items column plus fixed settings, equalizer and store
 * entries, and returns everything wrapped in a ScrollView. selectItem, applyColorFilter and
 * setOnItemClickListener walk the shared menuItems list to set selection, tints and clicks
 * according to the fragment's colouring flags. buildLayout must run first: the padding and trial
 * view methods need the views it creates, and only items registered by then get the click
 * listener.
 */
package io.landaria.player.menu

import android.content.Context
import android.content.Intent
import android.graphics.ColorFilter
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import io.dropp.player.R
import io.landaria.player.AbsMainActivity
import io.landaria.player.App
import io.landaria.player.Datas.states.AbsState
import io.landaria.player.Fragments.MenuFragment
import io.landaria.player.Services.PlayingService
import io.landaria.player.Utils.ImageUtils
import io.landaria.player.Utils.ThemeUtils
import io.landaria.player.Views.Compound.CompoundMenuItem
import java.lang.reflect.Field

abstract class MenuController(protected val fragment: MenuFragment, protected val host: MenuSource<*>) {

    var contentView: ViewGroup? = null
        private set
    var scrollView: ViewGroup? = null
        private set
    private var outerLayout: LinearLayout? = null
    private var itemsLayout: LinearLayout? = null
    private var trialView: View? = null

    private var settingsItem: CompoundMenuItem? = null
    private var equalizerItem: CompoundMenuItem? = null
    private var storeItem: CompoundMenuItem? = null

    val hostTitle: String
        get() = host.title

    /**
     * Before buildLayout the result is null. The three fixed entries come from their fields,
     * because they are identified by reference, not by their inflated view ids. Any other id is
     * looked up in the content view, giving null when absent.
     */
    fun getItemById(id: Int): CompoundMenuItem? {
        if (contentView == null) return null
        return when (id) {
            R.id.menuSettings -> settingsItem
            R.id.menuEqualizer -> equalizerItem
            R.id.menuStore -> storeItem
            else -> contentView!!.findViewById<View>(id) as CompoundMenuItem?
        }
    }

    abstract val itemId: Int
    abstract val count: Int

    open fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?): Boolean {
        return false
    }

    abstract fun onCreateItems()
    abstract fun onItemSelected(itemId: Int)
    abstract fun setActive(active: Boolean)
    abstract fun attachTo(parent: ViewGroup)
    abstract fun applyItemFilter(itemId: Int, color: ColorFilter?)
    open fun onHide() {
    }

    /**
     * Clears selection on every registered item, then marks the one for id. With
     * iconsUnselectedColored, every other page item gets the theme tint on its icon while the
     * selected icon stays untinted, so selecting B among A, B, C tints A and C. If
     * itemsBackgroundColored is also set, only the selected background takes the theme filter. The
     * fixed settings, equalizer and store icons are left alone.
     */
    fun selectItem(id: Int) {
        for (item in menuItems) {
            item.isSelected = false
        }
        val itemView = getItemById(id)
        itemView?.isSelected = true
        // Resets every item's icon and title colour before the fragment colours the selected one,
        // which is null when id matches nothing.
        if (fragment.itemsColored) {
            for (item in menuItems) {
                item.setImageItemColor(null)
                item.setTitleItemColor(null)
            }
            fragment.applyItemColors(itemView)
        }
        if (fragment.iconsUnselectedColored) {
            if (fragment.itemsBackgroundColored) {
                for (item in menuItems) {
                    item.background?.clearColorFilter()
                }
                itemView?.let {
                    it.background?.colorFilter = AbsMainActivity.themeFilter
                }
            }
            for (item in menuItems.filter { it != equalizerItem && it != settingsItem && it != storeItem }) {
                item.setImageItemColor(AbsMainActivity.themeFilter)
            }
            itemView?.setImageItemColor(null)
        }
    }

    /**
     * onCreateItems runs right after contentView is set, so the subclass's setupItem calls can
     * find their views in it. The view passed in must not already have a parent, or
     * ScrollView.addView throws IllegalStateException.
     */
    fun buildLayout(view: View, context: Context): ViewGroup {
        this.contentView = view as ViewGroup
        onCreateItems()
        outerLayout = LinearLayout(context)
        outerLayout!!.clipChildren = false
        outerLayout!!.clipToPadding = false
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        params.bottomMargin = ThemeUtils.dpToPx(18)
        outerLayout!!.layoutParams = params
        outerLayout!!.orientation = LinearLayout.VERTICAL
        view.addView(outerLayout)

        itemsLayout = LinearLayout(context)
        itemsLayout!!.clipChildren = false
        itemsLayout!!.clipToPadding = false
        itemsLayout!!.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        itemsLayout!!.orientation = LinearLayout.VERTICAL
        itemsLayout!!.gravity = Gravity.TOP

        settingsItem = LayoutInflater.from(context).inflate(
            ThemeUtils.resolveResourceId(R.attr.menu_item_settings_layout, context),
            outerLayout,
            false
        ) as CompoundMenuItem
        equalizerItem = LayoutInflater.from(context).inflate(
            ThemeUtils.resolveResourceId(R.attr.menu_item_equalizer_layout, context),
            outerLayout,
            false
        ) as CompoundMenuItem
        // Column order is the page's items column first, then settings, equalizer and store, so
        // the fixed entries sit below the page items.
        outerLayout!!.addView(itemsLayout)
        outerLayout!!.addView(settingsItem)
        outerLayout!!.addView(equalizerItem)
        // Registering the fixed entries in menuItems makes them take part in selection, tinting
        // and clicks like the page items.
        menuItems.add(settingsItem!!)
        menuItems.add(equalizerItem!!)
        // The store item, which MenuFragment.onClick opens the store for
        storeItem = LayoutInflater.from(context).inflate(R.layout.menu_item_store, outerLayout, false) as CompoundMenuItem
        outerLayout!!.addView(storeItem)
        menuItems.add(storeItem!!)
        val scroll = ScrollView(context)
        // isFillViewport stretches the content to at least the visible height, so the MATCH_PARENT
        // outer column fills the viewport when items are few.
        scroll.isFillViewport = true
        scroll.addView(view)
        scroll.isVerticalScrollBarEnabled = false
        scrollView = scroll
        return scroll
    }

    protected fun addItemView(id: Int) = setupItem(id)

    /**
     * Needs contentView, so it is meant to be called from onCreateItems during buildLayout.
     */
    protected fun setupItem(id: Int) {
        menuItems.add(contentView!!.findViewById(id))
    }

    abstract fun createPage(direction: Int): MenuEntry

    fun applyColorFilter(itemId: Int?, color: ColorFilter?) {
        if (scrollView != null) {
            applyEdgeColorFilter(color)
        }
        // When unselected icons are coloured, only the selected item's background takes the
        // filter; otherwise every registered item's background does.
        if (fragment.itemsBackgroundColored) {
            for (item in menuItems) {
                if (fragment.iconsUnselectedColored && !item.isSelected) continue
                item.background.colorFilter = color
            }
        }

        // Unselected page icons take the new filter and selected ones are cleared; the fixed
        // settings, equalizer and store icons are not tinted here.
        if (fragment.iconsUnselectedColored) {
            for (item in menuItems.filter { it != equalizerItem && it != settingsItem && it != storeItem }) {
                item.setImageItemColor(if (item.isSelected) null else color)
            }
        }

        if (fragment.itemsColored) {
            for (item in menuItems) {
                if (item.isSelected) {
                    fragment.applyItemColors(item)
                } else {
                    item.setImageItemColor(null)
                    item.setTitleItemColor(null)
                }
            }
        }
    }

    /**
     * Returns this controller's itemId for a state that is modified, is the one PlayingService
     * plays, or equals the global state kept for its plugin id; any other state gives null.
     */
    open fun getStateItemId(state: AbsState<*>): Int? {
        return if (state.isModified || state == PlayingService.playingState || state == App.globalState
                .getState(state.pluginId)
        ) {
            itemId
        } else {
            null
        }
    }

    fun getMenuItems(): List<CompoundMenuItem> {
        return menuItems
    }

    private val menuItems: MutableList<CompoundMenuItem> = ArrayList()

    /**
     * Puts the same padding on the top and bottom of the items column only; buildLayout must have
     * run.
     */
    fun setPaddingVertical(verical: Int) {
        itemsLayout!!.setPadding(0, verical, 0, verical)
    }

    /**
     * The content view only supplies layout parameters for inflation; the trial view is attached
     * at the end of the items column after the fragment sets it up.
     */
    fun addTrialView(context: Context) {
        trialView = LayoutInflater.from(context).inflate(R.layout.menu_trial, contentView, false)
        fragment.setupTrialView(trialView!!)
        itemsLayout!!.addView(trialView)
    }

    fun removeTrialView() {
        itemsLayout!!.removeView(trialView)
        trialView = null
    }

    /**
     * Each registered item reports its click with the id from resolveItemId; items registered
     * after this call get no listener.
     */
    fun setOnItemClickListener(listener: (View, Int) -> Unit) {
        for (item in menuItems) {
            item.setOnClickListener { view ->
                listener(view, resolveItemId(view))
            }
        }
    }

    /**
     * The fixed entries are matched by reference and reported with the menu ids getItemById
     * accepts, so a click id can be passed back to getItemById or selectItem.
     */
    private fun resolveItemId(view: View): Int {
        return when (view) {
            equalizerItem -> R.id.menuEqualizer
            settingsItem -> R.id.menuSettings
            storeItem -> R.id.menuStore
            else -> view.id
        }
    }

    /**
     * Does nothing before buildLayout.
     */
    // MenuFragment hides its fixed settings and equalizer items when the pages must scroll; the
    // page then shows its own copies of them at the end of its items.
    fun setHidden(hidden: Boolean) = setMenuVisible(hidden)

    /**
     * GONE hides the whole outer column, fixed entries included, and frees its space in the
     * layout.
     */
    fun setMenuVisible(visible: Boolean) {
        if (contentView != null) {
            outerLayout!!.visibility = if (visible) View.VISIBLE else View.GONE
        }
    }

    private var topEdgeDrawable: Drawable? = null
    private var topGlowDrawable: Drawable? = null
    private var bottomEdgeDrawable: Drawable? = null
    private var bottomGlowDrawable: Drawable? = null

    fun applyEdgeColorFilter(color: Int, filter: ColorFilter?) = applyEdgeColorFilter(filter)

    fun getLayoutId() = count

    // Tints the overscroll glow drawables through reflection on pre-Lollipop devices.
    private fun applyEdgeColorFilter(color: ColorFilter?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) return

        // A cached bottom glow means the lookup already ran, so the four cached drawables are
        // tinted directly.
        if (bottomGlowDrawable != null) {
            topEdgeDrawable!!.colorFilter = color
            topGlowDrawable!!.colorFilter = color
            bottomEdgeDrawable!!.colorFilter = color
            bottomGlowDrawable!!.colorFilter = color
            return
        }

        // Reads the ScrollView's private EdgeEffect fields and each one's private edge and glow
        // drawables, tinting and caching them. Any failure, including a missing field or a null
        // scrollView, is swallowed and leaves bottomGlowDrawable unset, so the next call tries
        // again.
        try {
            val viewClass: Class<*> = scrollView!!.javaClass

            val spEdgeGlowTop: Field = viewClass.getDeclaredField("mEdgeGlowTop")
            spEdgeGlowTop.isAccessible = true
            val spEdgeGlowTopValue: Any? = spEdgeGlowTop.get(scrollView)
            if (spEdgeGlowTopValue != null) {
                val edgeEffectClass: Class<*> = spEdgeGlowTopValue.javaClass

                val mEdge: Field = edgeEffectClass.getDeclaredField("mEdge")
                mEdge.isAccessible = true
                topEdgeDrawable = mEdge.get(spEdgeGlowTopValue) as Drawable
                topEdgeDrawable!!.colorFilter = color

                val mGlow: Field = edgeEffectClass.getDeclaredField("mGlow")
                mGlow.isAccessible = true
                topGlowDrawable = mGlow.get(spEdgeGlowTopValue) as Drawable
                topGlowDrawable!!.colorFilter = color
            }

            val edgeGlowBottom: Field = viewClass.getDeclaredField("mEdgeGlowBottom")
            edgeGlowBottom.isAccessible = true
            val spEdgeGlowBottomValue: Any? = edgeGlowBottom.get(scrollView)
            if (spEdgeGlowBottomValue != null) {
                val edgeEffectClass: Class<*> = spEdgeGlowTopValue!!.javaClass

                val mEdge: Field = edgeEffectClass.getDeclaredField("mEdge")
                mEdge.isAccessible = true
                bottomEdgeDrawable = mEdge.get(spEdgeGlowBottomValue) as Drawable
                bottomEdgeDrawable!!.colorFilter = color

                val mGlow: Field = edgeEffectClass.getDeclaredField("mGlow")
                mGlow.isAccessible = true
                bottomGlowDrawable = mGlow.get(spEdgeGlowBottomValue) as Drawable
                bottomGlowDrawable!!.colorFilter = color
            }
        } catch (e: Exception) {
            //ignore
        }
    }
}
