/*
 * Lets the user style one kind of home-screen music widget through a live preview: each stored
 * WidgetPrefData preset is drawn as one page of a content ViewPager, and a two-page tab pager
 * holds the background and text controls. Every control change goes through isEditable: the
 * current preset is changed in place when it is the Unsaved working copy or while controls are
 * being set programmatically, and otherwise a modified copy becomes the Unsaved entry via
 * storeData. currentData, widgetHolder and the content pager's current page are kept in step by
 * PagesAdapter and pageChangeListener, and textMode picks which of five text slots the text
 * controls edit. Apply writes the current preset to preferences and asks PlayingService to redraw,
 * while finish writes the whole preset list back to the database. Subclasses supply only the
 * widget name, which selects the layout, sizes and optional views.
 */
package io.landaria.player.Activities

import android.animation.Animator
import android.app.Activity
import android.app.WallpaperManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RectShape
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.astuetz.PagerSlidingTabStrip
import com.viewpagerindicator.CirclePageIndicator
import io.reactivex.Observable
import io.landaria.player.App
import io.landaria.player.Datas.WidgetPrefData
import io.landaria.player.Datas.enums.LicenseChecker
import io.landaria.player.Datas.main.LocalAudio
import io.landaria.player.Dialogs.ColorPickerDialog
import io.landaria.player.Dialogs.NewPlaylistDialog
import io.landaria.player.Helpers.OthersDbHolder
import io.landaria.player.Helpers.SystemBarTinter
import io.landaria.player.Helpers.ad.AdViews
import io.landaria.player.Services.PlayingService
import io.landaria.player.Utils.ColorUtils
import io.landaria.player.Utils.IntentUtils
import io.landaria.player.Utils.ThemeUtils
import io.landaria.player.Utils.ToastUtils
import io.landaria.player.Utils.ViewUtils.animateHeight
import io.landaria.player.Utils.ViewUtils.animateHeightTo
import io.landaria.player.Widgets.Widget3x1
import io.landaria.player.Widgets.Widget3x3
import io.landaria.player.Widgets.Widget4x1_1
import io.landaria.player.Widgets.Widget4x1_2
import io.landaria.player.Widgets.Widget4x2
import io.landaria.player.Utils.PackageUtils
import io.dropp.player.R
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.Callable

/**
 * A subclass supplies getWidgetName, which must equal one of the five widget names checked in
 * initWidgetSizes, or onCreate throws. The activity itself listens to the spinners, checkboxes,
 * buttons and color picker, so every callback below tells its source apart by view id or dialog
 * id.
 */
abstract class WidgetPrefActivity : BaseActivity(), ViewPager.OnPageChangeListener,
        View.OnClickListener, CompoundButton.OnCheckedChangeListener, ColorPickerDialog.ColorPickerCallback,
        AdapterView.OnItemSelectedListener {

    /**
     * Preset shown on the current content page and the target of in-place edits. It is reassigned
     * in onCreate, in onNewIntent, in onPageSelected and when PagesAdapter builds the current
     * page.
     */
    private lateinit var currentData: WidgetPrefData
    /**
     * All presets of this widget in page order: index i is content page i and toolbar spinner item
     * i. An Unsaved working copy, when present, is kept as the last element by storeData.
     */
    lateinit var widgetDatas: ArrayList<WidgetPrefData>
    /**
     * Preview views of the current page; in-place edits update this holder directly so the change
     * shows at once.
     */
    lateinit var widgetHolder: WidgetHolder
    /**
     * Page index to preview holder. Entries are added when a page is built and removed when the
     * pager destroys it, and getItemPosition treats a missing entry as a page that must be
     * rebuilt.
     */
    private val holdersMap = HashMap<Int, WidgetHolder>()

    private lateinit var contentPager: ViewPager
    private lateinit var tabsPager: ViewPager
    private lateinit var hideButton: Button
    private lateinit var actionSpinner: Spinner
    /**
     * Backed by the list of names built in initToolbarSpinner, so every add or remove here must
     * mirror a change to widgetDatas to keep spinner positions equal to page indices.
     */
    private lateinit var titlesAdapter: ArrayAdapter<String>
    /**
     * Evaluated while this class is being constructed, so the subclass's getWidgetName runs before
     * the subclass's own properties are set and must return a value that needs none of them.
     */
    private val widgetName = getWidgetName()
    /**
     * Layout resource of the preview, set in initWidgetSizes and inflated by createHolder for
     * every page.
     */
    private var layoutRes = 0
    abstract fun getWidgetName(): String

    /**
     * Sample track rendered into every preview through formatAudioText, so line-format choices
     * show realistic text. It reads the last played artist and title from preferences once, at
     * construction, falling back to "<unknown>".
     */
    private val sampleAudio = LocalAudio("Album",
            App.preferences.getString("last_artist", "<unknown>")!!,
            App.preferences.getString("last_title", "<unknown>")!!,
            "/storage/sample/test/url", 0L, "Genre", 250, 320)


    /**
     * Labels of the text-kind spinner: title and subtitle always, plus one entry per additional
     * text slot of the widget, so spinner positions line up with textMode values.
     */
    private val spinnerItems: ArrayList<String> = ArrayList()

    /**
     * True while the preference panel is collapsed: hidePanel sets it when its fade ends,
     * showPreferencePanel clears it, and the hide button picks its action from it.
     */
    private var panelShown = false
    /**
     * Text slot the text controls edit, 0 to 4: 0 artist text, 1 title text, 2 count with elapsed
     * and total, 3 and 4 the two additional fields, as applyHolderData and the update methods map
     * them.
     */
    private var textMode = 0
    private lateinit var kindSpinner: Spinner
    private lateinit var fontSpinner: Spinner
    private lateinit var sizeSpinner: Spinner
    private lateinit var lineSpinner: Spinner
    private lateinit var italicCheck: CheckBox
    private lateinit var boldCheck: CheckBox
    private lateinit var textColorButton: Button
    private lateinit var backgroundButton: Button
    private lateinit var iconsButton: Button
    private lateinit var defaultArtButton: Button
    /**
     * Protected so subclasses overriding initBackgroundControls can assign it; onPageSelected sets
     * it on every page switch.
     */
    protected lateinit var coverCheck: CheckBox
    /**
     * Page index of the preset last applied, read from preferences. That page cannot be deleted,
     * and the stored index shifts down when an earlier page is deleted.
     */
    private var savedPage = 0
    // Selection events fired while the spinners are being set up are skipped
    private var ignoredEvents = 0
    /**
     * Which optional views the widget layout has, set per widget in initWidgetSizes; createHolder
     * looks up only views whose flag is set and leaves the rest null in the holder.
     */
    private var hasCount = false
    private var hasTotal = false
    private var hasAdditionalFields = false
    private var hasShuffleLoop = false

    /**
     * Preview size in pixels after initWidgetSizes, or MATCH_PARENT when the widget would not fit
     * the screen.
     */
    private var holderWidth = 0
    private var holderHeight = 0
    private var sidePadding = 0
    /**
     * Base text sizes in sp for the artist, title and count slots; applyTextStyle offsets them by
     * the chosen size position.
     */
    private var titleBaseSize = 0
    private var textBaseSize = 0
    private var additionalBaseSize = 0

    private lateinit var pageIndicator: CirclePageIndicator
    private lateinit var backgroundView: View
    private lateinit var tabStrip: PagerSlidingTabStrip
    private lateinit var pagesAdapter: PagesAdapter
    /**
     * While false, isEditable returns true, so callbacks fired by programmatic control updates
     * write into currentData instead of creating an Unsaved copy. It is first set once the text
     * tab is built and is cleared around page switches.
     */
    private var listenersReady = false

    /**
     * Setting the counter to 5 ends the skipping in onItemSelected, so from here on every spinner
     * selection is handled; before this, up to five early selection events are dropped.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        ignoredEvents = 5
    }

    /**
     * Order matters here: initWidgetSizes sets layoutRes and the optional-view flags createHolder
     * needs, currentData must exist before the tab pages bind their controls, and initPager
     * creates pagesAdapter, which storeData relies on.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Phones are locked to portrait; tablets keep whatever orientation the system chooses.
        if (!ThemeUtils.isTablet()) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        setContentView(R.layout.notification_preferences)
        contentPager = findViewById(R.id.pagerContent)

        intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        // The result is RESULT_OK with the launching intent from the very start, so the widget
        // host sees the configuration as accepted however the activity later finishes.
        setResult(Activity.RESULT_OK, intent)

        initWidgetSizes()
        // The page applied last time is the first page shown on a fresh start.
        savedPage = App.preferences.getInt("${widgetName}pref_cur_page", 0)
        var page: Int
        if (savedInstanceState == null) {
            page = savedPage
            // Fresh start: presets come from the database for this widget name.
            widgetDatas = OthersDbHolder.getOthersDb().loadWidgetPrefs(widgetName)
        } else {
            // Recreated after a configuration change: the list saved in onSaveInstanceState is
            // used, and dialogs the fragment manager restored are found by their tags and
            // connected to this activity again.
            widgetDatas = savedInstanceState.getParcelableArrayList("datas")!!
            val colorPickerDialog = supportFragmentManager.findFragmentByTag("ColorPickerDialog") as ColorPickerDialog?
            colorPickerDialog?.setListener(this)
            val dialog = supportFragmentManager.findFragmentByTag("NewPlaylistDialog") as NewPlaylistDialog?
            dialog?.setCallback(newPlaylistListener)
            page = savedInstanceState.getInt("curPage")
        }
        // Clamps a stale page index: with 3 presets and a saved page of 4, page becomes 2. The
        // list must hold at least one preset, or the index becomes -1 and the lookup below throws.
        if (page >= widgetDatas.size) {
            page = widgetDatas.size - 1
        }
        currentData = widgetDatas[page]

        // The first page's holder is built here and stored in holdersMap, so
        // PagesAdapter.instantiateItem reuses it rather than inflating the layout again.
        widgetHolder = createHolder(currentData)
        holdersMap[page] = widgetHolder

        initToolbarSpinner(page)
        // Previews are drawn over the device wallpaper, or over black when it cannot be read.
        findViewById<ImageView>(R.id.imageBackground).setImageDrawable(wallpaperDrawable)
        backgroundView = findViewById(R.id.viewBackground)
        hideButton = findViewById<Button>(R.id.buttonHide)
        hideButton.setOnClickListener(this)
        findViewById<View>(R.id.buttonApply).setOnClickListener(this)

        initPager(page)
        initTabs()

        // The bar tint helper is built from a color array and the content view without background,
        // then applied to this activity.
        val barsTintHelper = SystemBarTinter.create(this,
                R.array.navbar_widget_notif_color,
                listOfNotNull(SystemBarTinter.createContent(findViewById<View>(R.id.notifPrefWithoutBackground),
                        marginOffset = false))
        )
        SystemBarTinter.applyToView(this, barsTintHelper)

        // The promotional banner is added only when the app is not licensed and a companion
        // package is not installed; it goes at index 1 of the container, with a height taken from
        // the ad size for this screen.
        if (!LicenseChecker.isLicensed(App.instance.license)
                && !PackageUtils.isInstalled(this, "com.widgets.music")) {

            val content = findViewById<ViewGroup>(R.id.bannerContainer)

            val banner = layoutInflater.inflate(R.layout.banner_widgets, content, false)

            content.addView(banner, 1, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    AdViews.getAdSize(this).getHeightInPixels(this)))

            // Tapping the banner opens the store page of that package with tracking parameters
            // attached.
            banner.setOnClickListener {
                IntentUtils.openStorePageFor(this,
                        "com.widgets.music", true,
                        mapOf("utm_source" to "acmeplayer", "utm_medium" to "banner_widgets_pref")
                )
            }
        }
    }

    /**
     * Puts a dropdown of preset names into the action bar as a custom view, 220dp wide with a 5dp
     * left margin. Its id lets onItemSelected tell it apart from the text spinners; without a
     * support action bar the spinner is built but never shown.
     */
    private fun initToolbarSpinner(page: Int) {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        actionSpinner = Spinner(this, Spinner.MODE_DROPDOWN)
        actionSpinner.id = R.id.itemSpinnerAction
        val strings = ArrayList<String>()
        // One title per preset, in list order, so spinner position equals page index.
        widgetDatas.forEach {
            strings.add(it.widgetName)
        }
        titlesAdapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, android.R.id.text1,
                strings)
        actionSpinner.adapter = titlesAdapter
        // Selection is set before the listener is attached.
        actionSpinner.setSelection(page)
        actionSpinner.onItemSelectedListener = this
        val ab = supportActionBar ?: return
        ab.setDisplayShowTitleEnabled(false)
        ab.setDisplayShowCustomEnabled(true)
        val params = ActionBar.LayoutParams(ThemeUtils.dpToPx(220), LinearLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_VERTICAL or Gravity.LEFT)
        params.leftMargin = ThemeUtils.dpToPx(5)
        ab.setCustomView(actionSpinner, params)
    }

    /**
     * Fills spinnerItems and sets the layout, optional-view flags and base sizes for this widget,
     * then turns the dp size into pixels and fits it to the screen. An unknown widget name throws,
     * which aborts onCreate.
     */
    private fun initWidgetSizes() {
        spinnerItems.add(getString(R.string.title))
        spinnerItems.add(getString(R.string.sub_title))

        when (widgetName) {
            Widget4x1_1.widgetName -> {
                hasAdditionalFields = false
                hasCount = true
                hasTotal = true
                hasShuffleLoop = true
                layoutRes = R.layout.widget_4x1_1
                spinnerItems.add(getString(R.string.additional_field) + "_1")
                titleBaseSize = 17
                textBaseSize = 16
                additionalBaseSize = 10
                // baseSize is one cell in dp, so this preview is 336 x 84 dp before conversion.
                holderWidth = baseSize * 4
                holderHeight = baseSize
            }
            Widget4x2.widgetName -> {
                hasAdditionalFields = true
                hasCount = true
                hasTotal = true
                hasShuffleLoop = true
                layoutRes = R.layout.widget_4x2
                spinnerItems.add(getString(R.string.additional_field) + "_1")
                spinnerItems.add(getString(R.string.additional_field) + "_2")
                spinnerItems.add(getString(R.string.additional_field) + "_3")
                titleBaseSize = 17
                textBaseSize = 17
                additionalBaseSize = 11
                // 336 x 168 dp, with three additional-field entries in the kind spinner.
                holderWidth = baseSize * 4
                holderHeight = baseSize * 2
            }
            Widget3x1.widgetName -> {
                hasAdditionalFields = false
                hasCount = false
                hasTotal = false
                hasShuffleLoop = false
                layoutRes = R.layout.widget_3x1
                titleBaseSize = 15
                textBaseSize = 15
                // 168 x 84 dp; additionalBaseSize stays 0, as this layout has neither count nor
                // additional texts.
                holderWidth = baseSize * 2
                holderHeight = baseSize
            }
            Widget4x1_2.widgetName -> {
                hasAdditionalFields = false
                hasCount = true
                hasTotal = false
                hasShuffleLoop = true
                layoutRes = R.layout.widget_4x1_2
                spinnerItems.add(getString(R.string.additional_field) + "_1")
                titleBaseSize = 15
                textBaseSize = 14
                additionalBaseSize = 10
                holderWidth = baseSize * 4
                holderHeight = baseSize
            }
            Widget3x3.widgetName -> {
                hasAdditionalFields = false
                hasCount = false
                hasTotal = false
                hasShuffleLoop = false
                layoutRes = R.layout.widget_3x3
                titleBaseSize = 15
                textBaseSize = 15
                holderWidth = baseSize * 2
                holderHeight = baseSize * 3
            }
            else -> throw IllegalArgumentException("Unknown Widget name $widgetName")
        }

        // Converted to pixels only after the switch, since every branch works in dp.
        holderHeight = ThemeUtils.dpToPx(holderHeight)
        holderWidth = ThemeUtils.dpToPx(holderWidth)

        val point = Point()
        window.windowManager.defaultDisplay.getSize(point)

        // A preview as wide as the screen or wider fills the page with no padding; otherwise the
        // spare width is split evenly. Example: a 1080 px screen and an 882 px preview give 99 px
        // on each side.
        if (holderWidth >= point.x) {
            holderWidth = ViewGroup.LayoutParams.MATCH_PARENT
            sidePadding = 0
        } else {
            sidePadding = (point.x - holderWidth) / 2
        }
        // The height must leave 50dp of room; if it does not, the preview takes the full page
        // height.
        if (holderHeight >= point.y - ThemeUtils.dpToPx(50)) {
            holderHeight = ViewGroup.LayoutParams.MATCH_PARENT
        }
    }

    /**
     * Expands the panel: panelShown is cleared at once, backgroundView is animated to the panel
     * dimension, and only when that finishes are the tabs faded in over 100 ms and made visible.
     */
    private fun showPreferencePanel() {
        panelShown = false
        val panelHeight = resources.getDimensionPixelSize(R.dimen.widget_preference_panel_height)
        val listener = object : Animator.AnimatorListener {
            private var shown = false
            override fun onAnimationCancel(animator: Animator) {
            }

            override fun onAnimationEnd(animator: Animator) {
                // One AlphaAnimation is started on two views, so its end callback can run more
                // than once; the shown flag makes the visibility change happen only the first
                // time.
                val set = AlphaAnimation(0f, 1f)
                set.duration = 100L
                set.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationRepeat(animation: Animation?) {
                    }

                    override fun onAnimationEnd(animation: Animation?) {
                        if (shown == false) {
                            tabsPager.visibility = View.VISIBLE
                            tabStrip.visibility = View.VISIBLE
                            shown = true
                        }
                    }

                    override fun onAnimationStart(animation: Animation?) {
                    }

                })
                tabsPager.startAnimation(set)
                tabStrip.startAnimation(set)
                hideButton.setText(R.string.hide)
            }

            override fun onAnimationRepeat(animator: Animator) {
            }

            override fun onAnimationStart(animator: Animator) {
            }

        }
        backgroundView.animateHeight(panelHeight, backgroundView.height, listener)
    }

    /**
     * Collapses the panel: the tabs fade out over 100 ms, then backgroundView shrinks to 56dp, the
     * tabs become INVISIBLE so they keep their layout space, and panelShown is set.
     */
    private fun hidePanel() {
        val listener = object : Animation.AnimationListener {
            private var hidden = false
            override fun onAnimationRepeat(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                // Guards against the second end callback from the animation shared by both views.
                if (hidden == false) {
                    backgroundView.animateHeightTo(ThemeUtils.dpToPx(56), null)
                    hideButton.setText(R.string.show)
                    panelShown = true
                    hidden = true
                    tabsPager.visibility = View.INVISIBLE
                    tabStrip.visibility = View.INVISIBLE
                }
            }

            override fun onAnimationStart(animation: Animation?) {
            }
        }
        val set = AlphaAnimation(1f, 0f)
        set.duration = 100L
        set.setAnimationListener(listener)
        tabsPager.startAnimation(set)
        tabStrip.startAnimation(set)
    }

    /**
     * Sets up the two-page tab pager for background and text controls. With an offscreen limit of
     * 4 and only 2 pages, neither page is destroyed while swiping, so the controls they bind stay
     * on screen.
     */
    private fun initTabs() {
        tabStrip = findViewById(R.id.tabs)
        val tabsAdapter = TabsAdapter()
        tabsPager = findViewById(R.id.pagerTabs)
        tabsPager.offscreenPageLimit = 4
        tabsPager.adapter = tabsAdapter
        tabStrip.setViewPager(tabsPager)
        // Tab page changes go to this activity's own OnPageChangeListener methods, which are
        // empty; the content pager uses pageChangeListener instead.
        tabStrip.setOnPageChangeListener(this)
        tabStrip.setDividerPadding(0)
        tabStrip.setDividerColor(0x33B5E5)
        tabStrip.setIndicatorColor(0x33B5E5)
        // Called after the raw color, so the resource color is the one the indicator ends up with.
        tabStrip.setIndicatorColorResource(R.color.blue_text)
    }

    /**
     * Runs when the text tab page is built: binds the text controls, fills the kind spinner from
     * spinnerItems, loads slot 0 values, and only then sets listenersReady, so any change fired
     * before this point goes straight into currentData.
     */
    private fun initTextControls(inflated: View) {
        kindSpinner = inflated.findViewById(R.id.spinnerTextKind)
        fontSpinner = inflated.findViewById(R.id.spinnerFonts)
        sizeSpinner = inflated.findViewById(R.id.spinnerSize)
        lineSpinner = inflated.findViewById(R.id.spinnerTextLine)

        val textTypesAdapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, android.R.id.text1,
                spinnerItems)
        kindSpinner.adapter = textTypesAdapter

        italicCheck = inflated.findViewById(R.id.checkItalic)
        boldCheck = inflated.findViewById(R.id.checkBold)

        italicCheck.setOnCheckedChangeListener(this)
        boldCheck.setOnCheckedChangeListener(this)

        textColorButton = inflated.findViewById(R.id.buttonTextColor)
        textColorButton.setOnClickListener(this)

        fontSpinner.onItemSelectedListener = this
        sizeSpinner.onItemSelectedListener = this
        kindSpinner.onItemSelectedListener = this
        lineSpinner.onItemSelectedListener = this
        selectSpinnerItem(0, false)
        listenersReady = true
    }


    /**
     * Makes index the active text slot and shows its stored values. When not called from a
     * listener, the font, size and line spinners and both checkboxes lose their listeners while
     * values are set, and get them back through post on a later main-thread turn, so setting the
     * controls does not count as a user edit. The kind spinner's own listener is left as it is.
     */
    private fun selectSpinnerItem(index: Int, fromListener: Boolean) {
        textMode = index
        if (!fromListener) {
            fontSpinner.onItemSelectedListener = null
            sizeSpinner.onItemSelectedListener = null
            lineSpinner.onItemSelectedListener = null
            italicCheck.setOnCheckedChangeListener(null)
            boldCheck.setOnCheckedChangeListener(null)
        }
        loadModeControls(index)
        if (!fromListener) {
            fontSpinner.post {
                fontSpinner.onItemSelectedListener = this
            }
            sizeSpinner.post {
                sizeSpinner.onItemSelectedListener = this
            }
            lineSpinner.post {
                lineSpinner.onItemSelectedListener = this
            }
            italicCheck.post {
                italicCheck.setOnCheckedChangeListener(this)
            }
            boldCheck.post {
                boldCheck.setOnCheckedChangeListener(this)
            }
        }
    }

    /**
     * Color of text slot mode, used to seed the text color picker; values outside 0 to 4 throw.
     */
    private fun getModeColor(mode: Int): Int {
        val c = currentData
        return when (mode) {
            0 -> c.textColor0
            1 -> c.textColor1
            2 -> c.textColor2
            3 -> c.textColor3
            4 -> c.textColor4
            else -> throw IllegalArgumentException("mode is invalid $mode")
        }
    }

    /**
     * set current values on select
     */
    private fun loadModeControls(mode: Int) {
        // Each slot keeps its own font, size, line, italic, bold and color fields in
        // WidgetPrefData, and each branch passes one slot's six values on.
        val c = currentData

        when (mode) {
            0 -> {
                setModeValues(c.textFont0, c.textSize0,
                        c.textLine0, c.textItalic0,
                        c.textBold0, c.textColor0)
            }
            1 -> {
                setModeValues(c.textFont1, c.textSize1,
                        c.textLine1, c.textItalic1,
                        c.textBold1, c.textColor1)
            }
            2 -> {
                setModeValues(c.textFont2, c.textSize2,
                        c.textLine2, c.textItalic2,
                        c.textBold2, c.textColor2)
            }
            3 -> {
                setModeValues(c.textFont3, c.textSize3,
                        c.textLine3, c.textItalic3,
                        c.textBold3, c.textColor3)
            }
            4 -> {
                setModeValues(c.textFont4, c.textSize4,
                        c.textLine4, c.textItalic4,
                        c.textBold4, c.textColor4)
            }
            else -> throw IllegalArgumentException("textMode is invalid $textMode")
        }
    }

    /**
     * Font, size and line are spinner positions; setSelection with animate false jumps straight to
     * them. The color appears as a swatch on the text color button.
     */
    private fun setModeValues(font: Int, size: Int, line: Int, italic: Boolean, bold: Boolean,
                              textColor: Int) {

        fontSpinner.setSelection(font, false)
        sizeSpinner.setSelection(size, false)
        lineSpinner.setSelection(line, false)
        italicCheck.isChecked = italic
        boldCheck.isChecked = bold
        paintButton(textColorButton, textColor)
    }

    /**
     * Writes currentData back at the pager's current index. currentData is normally the object
     * already held there, so this relies on the current page being the one currentData came from.
     */
    private fun saveCurrentData() {
        widgetDatas[contentPager.currentItem] = currentData
    }

    /**
     * Binds the background tab: three color buttons that open the picker with their own dialog
     * ids, each showing a swatch of its current value, and the cover checkbox set from coverShow.
     * Open for subclasses, but any override must still assign coverCheck, which onPageSelected
     * uses.
     */
    protected open fun initBackgroundControls(inflated: View) {
        backgroundButton = inflated.findViewById(R.id.buttonBackground)
        iconsButton = inflated.findViewById(R.id.buttonIcons)
        defaultArtButton = inflated.findViewById(R.id.buttonDefaultArtColor)
        backgroundButton.setOnClickListener(this)
        iconsButton.setOnClickListener(this)
        defaultArtButton.setOnClickListener(this)
        paintButton(backgroundButton, currentData.backgroundColor)
        paintButton(iconsButton, currentData.iconsColor)
        paintButton(defaultArtButton, currentData.artColor)
        coverCheck = inflated.findViewById(R.id.checkCover)
        coverCheck.isChecked = currentData.coverShow
        coverCheck.setOnCheckedChangeListener(this)
    }

    /**
     * Shows color as a 20dp filled square at the button's right end; a new drawable is created on
     * each call.
     */
    private fun paintButton(button: Button, color: Int) {
        val rectShape = RectShape()
        val shapeDrawable = ShapeDrawable(rectShape)
        shapeDrawable.paint.color = color
        shapeDrawable.paint.style = Paint.Style.FILL

        shapeDrawable.intrinsicHeight = ThemeUtils.dpToPx(20)
        shapeDrawable.intrinsicWidth = ThemeUtils.dpToPx(20)
        button.setCompoundDrawablesWithIntrinsicBounds(null, null, shapeDrawable, null)
    }

    /**
     * Styles a freshly built preview from data: font and style first, then colors, sizes and the
     * sample text of each slot. Optional slots are skipped when their views are null, and elapsed
     * and total are touched only when elapsedText exists, since createHolder sets both together.
     */
    private fun applyHolderData(inflated: WidgetHolder, data: WidgetPrefData) {
        applyFont(data.textBold0, data.textItalic0, data.textFont0, arrayOf(inflated.artistText))
        applyFont(data.textBold1, data.textItalic1, data.textFont1, arrayOf(inflated.titleText))
        applyFont(data.textBold2, data.textItalic2, data.textFont2, arrayOf(inflated.elapsedText,
                inflated.totalText, inflated.countText))
        applyFont(data.textBold3, data.textItalic3, data.textFont3, arrayOf(inflated.additional1Text))
        applyFont(data.textBold4, data.textItalic4, data.textFont4, arrayOf(inflated.additional2Text))

        inflated.artistText!!.setTextColor(data.textColor0)
        inflated.titleText!!.setTextColor(data.textColor1)

        // Example: size position 5 with titleBaseSize 17 gives 19 sp; position 3 keeps the base
        // size.
        inflated.artistText!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, applyTextStyle(data.textSize0,
                titleBaseSize).toFloat())
        inflated.titleText!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, applyTextStyle(data.textSize1,
                textBaseSize).toFloat())

        // formatAudioText renders the chosen line format with the sample track; a null result
        // hides the view.
        setTextOrHide(NotifPrefActivity.formatAudioText(data.textLine0, sampleAudio, 100, 50), inflated.artistText)
        setTextOrHide(NotifPrefActivity.formatAudioText(data.textLine1, sampleAudio, 100, 50), inflated.titleText)
        if (inflated.countText != null) {

            setTextOrHide(NotifPrefActivity.formatAudioText(data.textLine2, sampleAudio, 100, 50), inflated.countText)
            inflated.countText!!.setTextColor(data.textColor2)
            inflated.countText!!.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                    applyTextStyle(data.textSize2, additionalBaseSize).toFloat())

            if (inflated.elapsedText != null) {
                inflated.elapsedText!!.setTextColor(data.textColor2)
                inflated.elapsedText!!.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                        applyTextStyle(data.textSize2, additionalBaseSize).toFloat())

                inflated.totalText!!.setTextColor(data.textColor2)
                inflated.totalText!!.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                        applyTextStyle(data.textSize2, additionalBaseSize).toFloat())
            }
        }
        if (inflated.additional1Text != null) {
            setTextOrHide(NotifPrefActivity.formatAudioText(data.textLine3, sampleAudio, 100, 50), inflated.additional1Text)
            inflated.additional1Text!!.setTextColor(data.textColor3)
            // Both additional fields use a fixed base of 17 sp rather than a per-widget base size.
            inflated.additional1Text!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, applyTextStyle(data.textSize3, 17).toFloat())
        }
        if (inflated.additional2Text != null) {
            setTextOrHide(NotifPrefActivity.formatAudioText(data.textLine4, sampleAudio, 100, 50), inflated.additional2Text)
            inflated.additional2Text!!.setTextColor(data.textColor4)
            inflated.additional2Text!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, applyTextStyle(data.textSize4, 17).toFloat())
        }
        // Only hides: a new holder's cover starts with the visibility from the layout, so nothing
        // needs showing here.
        if (data.coverShow.not()) {
            inflated.cover!!.visibility = View.GONE
        }
        setIconsColor(data.iconsColor, inflated)
        applyCoverColor(data.backgroundColor, inflated)
        setCoverFilter(data.artColor, inflated)
    }

    /**
     * textView must not be null. A null text hides the view, and any text shows it again, so
     * switching a line back from empty restores it.
     */
    private fun setTextOrHide(text: String?, textView: TextView?) {
        if (text == null) {
            textView!!.visibility = View.GONE
        } else {
            textView!!.text = text
            textView.visibility = View.VISIBLE
        }
    }

    /**
     * fontMode is the font spinner position, 0 to 3 mapping to four system typefaces; other values
     * throw. Bold and italic together give BOLD_ITALIC. Null entries, for views the widget lacks,
     * are skipped.
     */
    private fun applyFont(bold: Boolean, italic: Boolean, fontMode: Int, textViews: Array<TextView?>) {
        val font = when (fontMode) {
            0 -> Typeface.DEFAULT
            1 -> Typeface.SANS_SERIF
            2 -> Typeface.SERIF
            3 -> Typeface.MONOSPACE
            else -> throw IllegalArgumentException("Invalid font passed = $fontMode")
        }
        val style: Int = if (bold && italic) {
            Typeface.BOLD_ITALIC
        } else if (italic) {
            Typeface.ITALIC
        } else if (bold) {
            Typeface.BOLD
        } else {
            Typeface.NORMAL
        }

        for (textView in textViews) {
            textView?.setTypeface(font, style)
        }
    }

    /**
     * Adapter of the two control tabs; CustomTabProvider supplies a centered 15sp label for each.
     */
    private inner class TabsAdapter : PagerAdapter(), PagerSlidingTabStrip.CustomTabProvider {
        override fun getCount() = 2

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view == `object`
        }

        /**
         * Position 0 builds the background controls and 1 the text controls; each call runs the
         * matching init method, which binds the activity's control fields to the new views.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val inflated: View
            when (position) {
                0 -> {
                    inflated = LayoutInflater.from(this@WidgetPrefActivity).inflate(R.layout.widget_pref_background,
                            container, false)
                    initBackgroundControls(inflated)
                }
                1 -> {
                    inflated = LayoutInflater.from(this@WidgetPrefActivity).inflate(R.layout.widget_pref_text,
                            container, false)
                    initTextControls(inflated)
                }
                else -> throw IllegalArgumentException("invalid position $position")
            }
            inflated.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT)
            container.addView(inflated, 0)
            return inflated
        }

        override fun destroyItem(container: View, position: Int, `object`: Any) {
            (container as ViewPager).removeView(`object` as View)
        }

        override fun getCustomTabView(position: Int): View {
            val text = when (position) {
                0 -> getString(R.string.main)
                1 -> getString(R.string.text)
                else -> throw IllegalArgumentException("Invalid view position = $position")
            }
            val textView = TextView(this@WidgetPrefActivity)
            textView.text = text
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            textView.setTextColor(resources.getColor(R.color.font_playing))
            val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            params.gravity = Gravity.CENTER
            textView.gravity = Gravity.CENTER
            textView.layoutParams = params
            return textView
        }
    }

    /**
     * Applies a color from the picker whose id was chosen in onClick: 0 background, 1 icons, 3
     * default art, 4 the text color of the current textMode. On the Unsaved copy the preview and
     * swatch change at once and the list is updated; on a saved preset a copy with the new color
     * goes to storeData, and the page switch it triggers shows the copy. Other ids change nothing.
     */
    override fun onColorPicked(selectedColor: Int, colorString: String, dialogId: Int) {
        when (dialogId) {
            0 -> {
                if (isEditable()) {
                    currentData.backgroundColor = selectedColor
                    paintButton(backgroundButton, selectedColor)
                    applyCoverColor(selectedColor, widgetHolder)
                    saveCurrentData()
                } else {
                    // The saved preset itself stays unchanged; the copy becomes the Unsaved entry.
                    val data = currentData.copy()
                    data.backgroundColor = selectedColor
                    storeData(data)
                }
            }
            1 -> {
                if (isEditable()) {
                    currentData.iconsColor = selectedColor
                    paintButton(iconsButton, selectedColor)
                    setIconsColor(selectedColor, widgetHolder)
                    saveCurrentData()
                } else {
                    val data = currentData.copy()
                    data.iconsColor = selectedColor
                    storeData(data)
                }
            }
            3 -> {
                if (isEditable()) {
                    currentData.artColor = selectedColor
                    paintButton(defaultArtButton, selectedColor)
                    setCoverFilter(selectedColor, widgetHolder)
                    saveCurrentData()
                } else {
                    val data = currentData.copy()
                    data.artColor = selectedColor
                    storeData(data)
                }
            }
            4 -> {
                // The text color goes to whichever slot is chosen in the kind spinner.
                when (textMode) {
                    0 -> {
                        if (isEditable()) {
                            currentData.textColor0 = selectedColor
                            setTextColors(selectedColor, widgetHolder.artistText)
                            paintButton(textColorButton, selectedColor)
                            saveCurrentData()
                        } else {
                            val data = currentData.copy()
                            data.textColor0 = selectedColor
                            storeData(data)
                        }
                    }
                    1 -> {
                        if (isEditable()) {
                            currentData.textColor1 = selectedColor
                            widgetHolder.titleText!!.setTextColor(selectedColor)
                            paintButton(textColorButton, selectedColor)
                            saveCurrentData()
                        } else {
                            val data = currentData.copy()
                            data.textColor1 = selectedColor
                            storeData(data)
                        }
                    }
                    2 -> {
                        if (isEditable()) {
                            currentData.textColor2 = selectedColor
                            setTextColors(selectedColor, widgetHolder.countText, widgetHolder.totalText,
                                    widgetHolder.elapsedText)
                            paintButton(textColorButton, selectedColor)
                            saveCurrentData()
                        } else {
                            val data = currentData.copy()
                            data.textColor2 = selectedColor
                            storeData(data)
                        }
                    }
                    3 -> {
                        if (isEditable()) {
                            currentData.textColor3 = selectedColor
                            widgetHolder.additional1Text?.setTextColor(selectedColor)
                            paintButton(textColorButton, selectedColor)
                            saveCurrentData()
                        } else {
                            val data = currentData.copy()
                            data.textColor3 = selectedColor
                            storeData(data)
                        }
                    }
                    4 -> {
                        if (isEditable()) {
                            currentData.textColor4 = selectedColor
                            widgetHolder.additional2Text?.setTextColor(selectedColor)
                            paintButton(textColorButton, selectedColor)
                            saveCurrentData()
                        } else {
                            val data = currentData.copy()
                            data.textColor4 = selectedColor
                            storeData(data)
                        }
                    }
                    else -> throw IllegalArgumentException("Invalid mode passed = $textMode")
                }
            }
        }
    }

    /**
     * Tints the cover image with the default art color.
     */
    private fun setCoverFilter(color: Int, inflated: WidgetHolder) {
        inflated.cover!!.setColorFilter(color)
    }

    /**
     * Sets bold or italic of the current text slot, then reapplies that slot's font and style to
     * its preview views.
     */
    private fun updateTextFlags(isChecked: Boolean, whatChecked: Int) {
        // whatChecked: 2 for bold, 1 for italic
        when (textMode) {
            0 -> {
                if (isEditable()) {
                    if (whatChecked == 2) {
                        currentData.textBold0 = isChecked
                    } else {
                        currentData.textItalic0 = isChecked
                    }
                    applyFont(currentData.textBold0, currentData.textItalic0, currentData.textFont0,
                            arrayOf(widgetHolder.artistText))
                    saveCurrentData()
                } else {
                    val data = currentData.copy()
                    if (whatChecked == 2) {
                        data.textBold0 = isChecked
                    } else {
                        data.textItalic0 = isChecked
                    }
                    storeData(data)
                }
            }
            1 -> {
                if (isEditable()) {
                    if (whatChecked == 2) {
                        currentData.textBold1 = isChecked
                    } else {
                        currentData.textItalic1 = isChecked
                    }
                    applyFont(currentData.textBold1, currentData.textItalic1, currentData.textFont1,
                            arrayOf(widgetHolder.titleText))
                    saveCurrentData()
                } else {
                    val data = currentData.copy()
                    if (whatChecked == 2) {
                        data.textBold1 = isChecked
                    } else {
                        data.textItalic1 = isChecked
                    }
                    storeData(data)
                }
            }
            2 -> {
                if (isEditable()) {
                    if (whatChecked == 2) {
                        currentData.textBold2 = isChecked
                    } else {
                        currentData.textItalic2 = isChecked
                    }
                    applyFont(currentData.textBold2, currentData.textItalic2, currentData.textFont2,
                            arrayOf(widgetHolder.countText, widgetHolder.elapsedText, widgetHolder.totalText))
                    saveCurrentData()
                } else {
                    val data = currentData.copy()
                    if (whatChecked == 2) {
                        data.textBold2 = isChecked
                    } else {
                        data.textItalic2 = isChecked
                    }
                    storeData(data)
                }
            }
            3 -> {
                if (isEditable()) {
                    if (whatChecked == 2) {
                        currentData.textBold3 = isChecked
                    } else {
                        currentData.textItalic3 = isChecked
                    }
                    applyFont(currentData.textBold3, currentData.textItalic3, currentData.textFont3,
                            arrayOf(widgetHolder.additional1Text))
                    saveCurrentData()
                } else {
                    val data = currentData.copy()
                    if (whatChecked == 2) {
                        data.textBold3 = isChecked
                    } else {
                        data.textItalic3 = isChecked
                    }
                    storeData(data)
                }
            }
            4 -> {
                if (isEditable()) {
                    if (whatChecked == 2) {
                        currentData.textBold4 = isChecked
                    } else {
                        currentData.textItalic4 = isChecked
                    }
                    applyFont(currentData.textBold4, currentData.textItalic4, currentData.textFont4,
                            arrayOf(widgetHolder.additional2Text))
                    saveCurrentData()
                } else {
                    val data = currentData.copy()
                    if (whatChecked == 2) {
                        data.textBold4 = isChecked
                    } else {
                        data.textItalic4 = isChecked
                    }
                    storeData(data)
                }
            }
            else -> throw IllegalArgumentException("Invalid mode passed = $textMode")
        }
    }

    // Saved presets are not changed in place: edits go to an unsaved copy
    private fun isEditable() = currentData.widgetName == unsavedTitle || !listenersReady

    /**
     * Routes checkbox changes by view id: bold and italic go through updateTextFlags, and the
     * cover box shows or hides the preview cover.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        when (buttonView.id) {
            R.id.checkBold -> {
                updateTextFlags(isChecked, 2)
            }
            R.id.checkCover -> {
                if (isEditable()) {
                    currentData.coverShow = isChecked
                    widgetHolder.cover!!.visibility = if (isChecked) ViewGroup.VISIBLE else ViewGroup.GONE
                    saveCurrentData()
                } else {
                    val data = currentData.copy()
                    data.coverShow = isChecked
                    storeData(data)
                }
            }
            R.id.checkItalic -> {
                updateTextFlags(isChecked, 1)
            }
        }
    }

    /**
     * Makes copy the single Unsaved entry: an Unsaved entry already at the end of the list and in
     * the toolbar titles is removed first, then the copy is renamed and appended to both, and the
     * pager moves to it. Example: presets A, B, C and an edit on B give A, B, C, Unsaved on page
     * 3; a later edit on A replaces that last entry instead of adding a fifth.
     */
    private fun storeData(copy: WidgetPrefData) {
        if (widgetDatas[widgetDatas.size - 1].widgetName == unsavedTitle) {
            widgetDatas.removeAt(widgetDatas.size - 1)
            titlesAdapter.remove(unsavedTitle)
        }
        copy.widgetName = unsavedTitle
        titlesAdapter.add(copy.widgetName)
        widgetDatas.add(copy)
        // notifyDataSetChanged runs first so getItemPosition reports the trailing Unsaved page as
        // gone and the new copy gets a fresh preview before the pager moves.
        pagesAdapter.notifyDataSetChanged()
        contentPager.setCurrentItem(widgetDatas.size - 1)
    }

    /**
     * Color buttons open the picker under the tag "ColorPickerDialog", which onCreate uses to find
     * it after recreation; the number passed to createInstance comes back as the dialog id in
     * onColorPicked.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.buttonBackground -> {
                val dialog = ColorPickerDialog.createInstance(currentData.backgroundColor, 0, true)
                dialog.setListener(this)
                dialog.show(supportFragmentManager, "ColorPickerDialog")
            }
            R.id.buttonIcons -> {
                val dialog = ColorPickerDialog.createInstance(currentData.iconsColor, 1, true)
                dialog.setListener(this)
                dialog.show(supportFragmentManager, "ColorPickerDialog")
            }
            R.id.buttonDefaultArtColor -> {
                val dialog = ColorPickerDialog.createInstance(currentData.artColor, 3, true)
                dialog.setListener(this)
                dialog.show(supportFragmentManager, "ColorPickerDialog")
            }
            R.id.buttonTextColor -> {
                val dialog = ColorPickerDialog.createInstance(getModeColor(textMode), 4, true)
                dialog.setListener(this)
                dialog.show(supportFragmentManager, "ColorPickerDialog")
            }
            // panelShown true means collapsed, so the button expands the panel in that case and
            // collapses it otherwise.
            R.id.buttonHide -> {
                if (panelShown) {
                    showPreferencePanel()
                } else {
                    hidePanel()
                }
            }
            // Apply saves the current preset to preferences, remembers its page as the applied
            // one, asks PlayingService to refresh widgets of this name, then runs onApplyExtra and
            // finishes, which also stores the whole list.
            R.id.buttonApply -> {
                currentData.saveTo(App.preferences)
                App.preferences.edit().putInt("${widgetName}pref_cur_page", contentPager.currentItem).apply()
                this@WidgetPrefActivity.startService(Intent(this, PlayingService::class.java)
                        .setAction(".widget_pref_change")
                        .putExtra("wname", widgetName))
                onApplyExtra()
                finish()
            }
        }
    }

    /**
     * Empty here; runs on Apply right before finish.
     */
    protected fun onApplyExtra() {}

    /**
     * Every exit path, including Apply and the home button, writes the whole preset list, Unsaved
     * entry included, back to the database for this widget, then shows a toast.
     */
    override fun finish() {
        val notifPrefs = OthersDbHolder.getOthersDb()
        notifPrefs.replaceWidgetPrefs(widgetDatas, widgetName)
        ToastUtils.show(R.string.click_on_the_right_corner)
        super.finish()
    }

    /**
     * The delete action appears only for pages at index 3 or later that are not the applied page,
     * so the first three presets and the applied one cannot be removed; the save action appears
     * only on the Unsaved entry. isInitialized guards the lateinit currentData.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val currentItem = contentPager.currentItem
        if (currentItem != savedPage && currentItem >= 3) {
            menuInflater.inflate(R.menu.bar_delete, menu)
        }
        if (::currentData.isInitialized && currentData.widgetName == unsavedTitle) {
            menuInflater.inflate(R.menu.bar_save, menu)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Removes the current preset and its title, clears holdersMap so getItemPosition has
            // every page rebuilt, then reruns the page-selected logic for whatever page is now
            // current; that logic stops early if the page has no holder yet.
            R.id.itemDelete -> {
                val currentItem = contentPager.currentItem
                titlesAdapter.remove(widgetDatas[currentItem].widgetName)
                widgetDatas.removeAt(currentItem)
                holdersMap.clear()
                pagesAdapter.notifyDataSetChanged()
                pageChangeListener.onPageSelected(contentPager.currentItem)
                // Keeps the applied index pointing at the same preset: with savedPage 5, deleting
                // page 3 stores 4.
                if (currentItem < savedPage) {
                    App.preferences.edit().putInt("${widgetName}pref_cur_page", --savedPage).apply()
                }
            }
            R.id.itemNewPlaylist -> {
                // The name dialog is told the preset count, and its callback renames the Unsaved
                // entry.
                val newPlaylist = NewPlaylistDialog.newInstance(6, plsCount = widgetDatas.size)
                newPlaylist.setCallback(newPlaylistListener)
                newPlaylist.show(supportFragmentManager, "NewPlaylistDialog")
                return true
            }
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Callback of the dialog that names the Unsaved entry.
     */
    private val newPlaylistListener = object : NewPlaylistDialog.PlaylistCallback {
        // The name check runs when subscribed, not when called, and reports true when any preset
        // already has exactly that name.
        override fun checkNameExists(name: String): Observable<Boolean> = Observable.fromCallable(Callable {
            widgetDatas.any { it.widgetName == name }
        })

        // The Unsaved entry is always last, so removing its title and appending the new one keeps
        // spinner positions equal to page indices. After the rename isEditable is false for this
        // preset, so later edits fork a new Unsaved copy, and the menu refresh drops the save
        // action.
        override fun onNameSubmitted(newName: String) {
            titlesAdapter.remove(unsavedTitle)
            titlesAdapter.add(newName)
            currentData.widgetName = newName
            saveCurrentData()
            invalidateOptionsMenu()
        }

    }

    /**
     * Empty: this activity is registered only on the tab strip, whose page changes need no
     * handling.
     */
    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    override fun onPageSelected(position: Int) {
    }

    /**
     * Content pager listener. setOnPageChangeListener keeps a single listener, so this object
     * forwards scroll events to the page indicator itself.
     */
    private val pageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) {
            pageIndicator.onPageScrollStateChanged(state)
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            pageIndicator.onPageScrolled(position, positionOffset, positionOffsetPixels)
        }

        // Switches the controls to the newly selected preset. listenersReady is false meanwhile,
        // so callbacks fired by setting the checkbox and spinners write the same values into the
        // new preset instead of forking an Unsaved copy.
        override fun onPageSelected(position: Int) {
            listenersReady = false
            pageIndicator.onPageSelected(position)

            // A page without a holder has not been built yet, so there is no preview to switch to.
            val holder = holdersMap[position] ?: return
            currentData = widgetDatas[position]
            widgetHolder = holder
            paintButton(backgroundButton, currentData.backgroundColor)
            paintButton(iconsButton, currentData.iconsColor)
            paintButton(defaultArtButton, currentData.artColor)
            coverCheck.isChecked = currentData.coverShow

            // The kind spinner returns to slot 0 with its listener detached, then slot 0 values
            // load into the other text controls.
            if (kindSpinner.selectedItemPosition != 0) {
                selectSpinner(0, kindSpinner)
            }
            selectSpinnerItem(0, false)
            // Syncs the toolbar spinner; the selection event this causes asks the pager for the
            // page it is already on.
            actionSpinner.setSelection(position)
            invalidateOptionsMenu()
            listenersReady = true
        }
    }

    /**
     * Selects position without reporting it: the listener is removed and restored on a later
     * main-thread turn through post.
     */
    private fun selectSpinner(position: Int, spinner: Spinner) {
        spinner.onItemSelectedListener = null
        spinner.setSelection(position)
        spinner.post {
            spinner.onItemSelectedListener = this
        }
    }

    /**
     * Routes spinner selections by spinner id once the early-event counter has reached 5. Font,
     * size and line changes apply to the current textMode, and the kind spinner changes textMode
     * itself.
     */
    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        if (ignoredEvents < 5) {
            ignoredEvents++
            return
        }
        when (parent.id) {
            R.id.itemSpinnerAction -> {
                // Held false around the page change so control callbacks during the switch do not
                // fork an Unsaved copy.
                listenersReady = false
                contentPager.setCurrentItem(position, true)
                listenersReady = true
            }
            R.id.spinnerFonts -> updateFont(position)
            R.id.spinnerSize -> updateTextSize(position)
            R.id.spinnerTextKind -> selectSpinnerItem(position, false)
            R.id.spinnerTextLine -> updateTextLine(textMode, position)
        }
    }

    /**
     * Sets the font of the current text slot from the font spinner position and reapplies it, with
     * that slot's bold and italic flags, to the slot's preview views.
     */
    private fun updateFont(font: Int) {
        when (textMode) {
            0 -> {
                if (isEditable()) {
                    currentData.textFont0 = font
                    applyFont(currentData.textBold0, currentData.textItalic0, currentData.textFont0,
                            arrayOf(widgetHolder.artistText))
                    saveCurrentData()
                } else {
                    val data = currentData.copy()
                    data.textFont0 = font
                    storeData(data)
                }
            }
            1 -> {
                if (isEditable()) {
                    currentData.textFont1 = font
                    applyFont(currentData.textBold1, currentData.textItalic1, currentData.textFont1,
                            arrayOf(widgetHolder.titleText))
                    saveCurrentData()
                } else {
                    val data = currentData.copy()
                    data.textFont1 = font
                    storeData(data)
                }
            }
            2 -> {
                if (isEditable()) {
                    currentData.textFont2 = font
                    applyFont(currentData.textBold2, currentData.textItalic2, currentData.textFont2,
                            arrayOf(widgetHolder.countText, widgetHolder.totalText, widgetHolder.elapsedText))
                    saveCurrentData()
                } else {
                    val data = currentData.copy()
                    data.textFont2 = font
                    storeData(data)
                }
            }
            3 -> {
                if (isEditable()) {
                    currentData.textFont3 = font
                    applyFont(currentData.textBold3, currentData.textItalic3, currentData.textFont3,
                            arrayOf(widgetHolder.additional1Text))
                    saveCurrentData()
                } else {
                    val data = currentData.copy()
                    data.textFont3 = font
                    storeData(data)
                }
            }
            4 -> {
                if (isEditable()) {
                    currentData.textFont4 = font
                    applyFont(currentData.textBold4, currentData.textItalic4, currentData.textFont4,
                            arrayOf(widgetHolder.additional2Text))
                    saveCurrentData()
                } else {
                    val data = currentData.copy()
                    data.textFont4 = font
                    storeData(data)
                }
            }
            else -> throw IllegalArgumentException("Invalid mode passed = $textMode")
        }
    }

    /**
     * size is the size spinner position; applyTextStyle turns it into sp against the slot's base
     * size. Example: position 1 for the title slot of the 4x2 widget, base 17, gives 15 sp.
     */
    private fun updateTextSize(size: Int) {
        when (textMode) {
            0 -> {
                if (isEditable()) {
                    currentData.textSize0 = size
                    widgetHolder.artistText?.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                            applyTextStyle(size, titleBaseSize).toFloat())
                    saveCurrentData()
                } else {
                    val data = currentData.copy()
                    data.textSize0 = size
                    storeData(data)
                }
            }
            1 -> {
                if (isEditable()) {
                    currentData.textSize1 = size
                    widgetHolder.titleText?.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                            applyTextStyle(size, textBaseSize).toFloat())
                    saveCurrentData()
                } else {
                    val data = currentData.copy()
                    data.textSize1 = size
                    storeData(data)
                }
            }
            2 -> {
                if (isEditable()) {
                    currentData.textSize2 = size
                    widgetHolder.countText?.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                            applyTextStyle(size, additionalBaseSize).toFloat())
                    // Total and elapsed exist together, since createHolder sets them under the
                    // same flag.
                    if (widgetHolder.totalText != null) {
                        widgetHolder.totalText!!.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                                applyTextStyle(size, additionalBaseSize).toFloat())
                        widgetHolder.elapsedText!!.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                                applyTextStyle(size, additionalBaseSize).toFloat())
                    }
                    saveCurrentData()
                } else {
                    val data = currentData.copy()
                    data.textSize2 = size
                    storeData(data)
                }
            }
            3 -> {
                if (isEditable()) {
                    currentData.textSize3 = size
                    widgetHolder.additional1Text?.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                            applyTextStyle(size, 17).toFloat())
                    saveCurrentData()
                } else {
                    val data = currentData.copy()
                    data.textSize3 = size
                    storeData(data)
                }
            }
            4 -> {
                if (isEditable()) {
                    currentData.textSize4 = size
                    widgetHolder.additional2Text?.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                            applyTextStyle(size, 17).toFloat())
                    saveCurrentData()
                } else {
                    val data = currentData.copy()
                    data.textSize4 = size
                    storeData(data)
                }
            }
            else -> throw IllegalArgumentException("Invalid mode passed = $textMode")
        }
    }

    /**
     * Stores the line format of slot mode and shows the sample text it produces, hiding the view
     * when formatAudioText returns null. The text is computed once up front because every slot
     * uses the same formatter.
     */
    private fun updateTextLine(mode: Int, line: Int) {
        val text = NotifPrefActivity.formatAudioText(line, sampleAudio, 100, 50)
        when (mode) {
            0 -> {
                if (isEditable()) {
                    currentData.textLine0 = line
                    setTextOrHide(text, widgetHolder.artistText)
                    saveCurrentData()
                } else {
                    val data = currentData.copy()
                    data.textLine0 = line
                    storeData(data)
                }
            }
            1 -> {
                if (isEditable()) {
                    currentData.textLine1 = line
                    setTextOrHide(text, widgetHolder.titleText)
                    saveCurrentData()
                } else {
                    val data = currentData.copy()
                    data.textLine1 = line
                    storeData(data)
                }
            }
            2 -> {
                if (isEditable()) {
                    currentData.textLine2 = line
                    setTextOrHide(text, widgetHolder.countText)
                    saveCurrentData()
                } else {
                    val data = currentData.copy()
                    data.textLine2 = line
                    storeData(data)
                }
            }
            3 -> {
                if (isEditable()) {
                    currentData.textLine3 = line
                    setTextOrHide(text, widgetHolder.additional1Text)
                    saveCurrentData()
                } else {
                    val data = currentData.copy()
                    data.textLine3 = line
                    storeData(data)
                }
            }
            4 -> {
                if (isEditable()) {
                    currentData.textLine4 = line
                    setTextOrHide(text, widgetHolder.additional2Text)
                    saveCurrentData()
                } else {
                    val data = currentData.copy()
                    data.textLine4 = line
                    storeData(data)
                }
            }
            else -> throw IllegalArgumentException("Invalid mode passed = $mode")
        }
    }

    /**
     * A new launch of this running activity reloads presets and the applied page from storage,
     * then rebuilds the first holder, the toolbar spinner and the content pager; the tab controls
     * are kept.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        widgetDatas = OthersDbHolder.getOthersDb().loadWidgetPrefs(widgetName)
        savedPage = App.preferences.getInt("${widgetName}pref_cur_page", 0)
        val page = savedPage
        currentData = widgetDatas[page]
        widgetHolder = createHolder(currentData)
        holdersMap[page] = widgetHolder
        initToolbarSpinner(page)
        initPager(page)
    }

    override fun onNothingSelected(adapterView: AdapterView<*>?) {
    }

    /**
     * Key names match the reads in onCreate's restore branch.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelableArrayList("datas", widgetDatas)
        outState.putInt("curPage", contentPager.currentItem)
    }

    /**
     * Creates a new PagesAdapter, so all content pages are rebuilt; page is shown without
     * animation and pages are 8dp apart. The listener is set after the indicator is bound, so it
     * is the one the pager keeps.
     */
    private fun initPager(page: Int) {
        pagesAdapter = PagesAdapter()
        contentPager.adapter = pagesAdapter
        contentPager.setCurrentItem(page, false)
        contentPager.pageMargin = ThemeUtils.dpToPx(8)
        pageIndicator = findViewById(R.id.circlePageIndicator)
        pageIndicator.setViewPager(contentPager)

        contentPager.setOnPageChangeListener(pageChangeListener)
    }

    /**
     * Splits the color: its alpha byte becomes the background image's alpha, and the color passed
     * through ColorUtils.withAlpha with 0xFF becomes the color filter. Example: 0x80FF0000 gives
     * an image alpha of 128.
     */
    fun applyCoverColor(color: Int, holderToColor: WidgetHolder) {
        holderToColor.background!!.setAlpha(Color.alpha(color))
        holderToColor.background!!.setColorFilter(ColorUtils.withAlpha(color, 0xFF))
    }

    /**
     * Loop and shuffle icons exist together, both set under hasShuffleLoop, so checking one covers
     * both.
     */
    private fun setIconsColor(color: Int, holderToColor: WidgetHolder) {
        holderToColor.nextIcon!!.setColorFilter(color)
        holderToColor.prevIcon!!.setColorFilter(color)
        holderToColor.playIcon!!.setColorFilter(color)
        if (holderToColor.loopIcon != null) {
            holderToColor.loopIcon!!.setColorFilter(color)
            holderToColor.shuffleIcon!!.setColorFilter(color)
        }
    }

    /**
     * References into one inflated preview; fields for views the widget layout lacks stay null.
     */
    class WidgetHolder {
        var titleText: TextView? = null
        var artistText: TextView? = null
        var additional1Text: TextView? = null
        var additional2Text: TextView? = null
        var totalText: TextView? = null
        var countText: TextView? = null
        var cover: ImageView? = null
        var nextIcon: ImageView? = null
        var prevIcon: ImageView? = null
        var shuffleIcon: ImageView? = null
        var loopIcon: ImageView? = null
        var elapsedText: TextView? = null
        var background: ImageView? = null
        var playIcon: ImageView? = null
        var view: View? = null

        fun setProgressBar(progressBar: ProgressBar?) {

        }

    }

    /**
     * Content pager adapter: one page per preset, each a FrameLayout wrapping that preset's
     * preview.
     */
    private inner class PagesAdapter : PagerAdapter() {
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // Reuses the holder from holdersMap, such as the one built in onCreate, and otherwise
            // builds one from the preset. A destroyed page's holder is removed from the map, so
            // its view, still inside the old frame, is never attached a second time.
            var newHolder = holdersMap[position]
            if (newHolder == null) {
                newHolder = createHolder(widgetDatas[position])
                holdersMap[position] = newHolder
            }
            // Building the current page makes it the active preview and preset and refreshes the
            // menu for it.
            if (contentPager.currentItem == position) {
                widgetHolder = newHolder
                currentData = widgetDatas[position]
                invalidateOptionsMenu()
            }
            val params = LinearLayout.LayoutParams(holderWidth, holderHeight)
            newHolder.view!!.layoutParams = params
            val frameLayout = FrameLayout(this@WidgetPrefActivity)
            frameLayout.addView(newHolder.view, params)
            frameLayout.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            container.addView(frameLayout, 0)
            // The tag carries the position for getItemPosition.
            frameLayout.tag = position
            // Side padding centers a preview narrower than the screen.
            frameLayout.setPadding(sidePadding, 0, sidePadding, 0)
            return frameLayout
        }

        override fun isViewFromObject(view: View, `object`: Any) = view == `object`

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
            holdersMap.remove(position)
        }

        /**
         * One page per preset, including any Unsaved entry.
         */
        override fun getCount() = widgetDatas.size

        override fun getItemPosition(`object`: Any): Int {
            val itemPos = (`object` as View).tag as Int
            // A trailing Unsaved page, or a page whose holder was dropped from holdersMap, is
            // reported as gone, so notifyDataSetChanged rebuilds it from the data while other
            // pages keep their views. The tag set in instantiateItem supplies the position.
            if (holdersMap[itemPos] == null ||
                    (itemPos == widgetDatas.size - 1 && widgetDatas[itemPos].widgetName == unsavedTitle)) {
                return POSITION_NONE
            }
            return super.getItemPosition(`object`)
        }
    }

    /**
     * Inflates the widget layout, with contentPager only supplying layout parameters, and fills a
     * holder. Optional views are looked up only when the widget has them; elapsed and total start
     * at 0:00 and the cover shows the fallback image. applyHolderData then styles everything from
     * data.
     */
    private fun createHolder(data: WidgetPrefData): WidgetHolder {
        val holder = WidgetHolder()
        val view = LayoutInflater.from(this).inflate(layoutRes, contentPager, false)
        holder.artistText = view.findViewById(R.id.widgetArtist)
        holder.titleText = view.findViewById(R.id.widgetTitle)
        if (hasAdditionalFields) {
            holder.additional1Text = view.findViewById(R.id.widgetAdditional1)
            holder.additional2Text = view.findViewById(R.id.widgetAdditional2)
        }
        if (hasShuffleLoop) {
            holder.shuffleIcon = view.findViewById(R.id.widgetShuffle)
            holder.loopIcon = view.findViewById(R.id.widgetLoop)
        }
        if (hasCount) {
            holder.countText = view.findViewById(R.id.textCount)
        }
        if (hasTotal) {
            holder.totalText = view.findViewById(R.id.textTotal)
            holder.totalText!!.text = "0:00"
            holder.elapsedText = view.findViewById(R.id.textElapsed)
            holder.elapsedText!!.text = "0:00"
            holder.setProgressBar(view.findViewById(R.id.progressBar))
        }
        holder.nextIcon = view.findViewById(R.id.widgetNext)
        holder.prevIcon = view.findViewById(R.id.widgetPrevious)
        holder.playIcon = view.findViewById(R.id.widgetPlay)
        holder.cover = view.findViewById(R.id.widgetAlbum)
        // The background ImageView is what applyCoverColor tints and fades.
        holder.background = view.findViewById(R.id.imageBackground)
        holder.cover!!.setImageResource(R.drawable.fallback_cover_widget)
        holder.view = view
        applyHolderData(holder, data)
        return holder
    }

    companion object {
        /**
         * Name marking the working copy; isEditable, storeData, the menu and the page adapter all
         * compare preset names with it.
         */
        val unsavedTitle = "Unsaved"

        // Widget cell size in dp
        private val baseSize = 84

        /**
         * Null views are skipped, so optional texts can be passed as they are.
         */
        private fun setTextColors(color: Int, vararg textViews: TextView?) {
            textViews.forEach { it?.setTextColor(color) }
        }

        /**
         * Size position 3 means the base size, and each step adds or removes 1 sp. Example: base
         * 10 at position 0 gives 7.
         */
        fun applyTextStyle(value: Int, base: Int) = base + (value - 3)

        /**
         * Read again on every access; any exception while reading the wallpaper yields a black
         * drawable instead.
         */
        val wallpaperDrawable: Drawable
            get() = try {
                WallpaperManager.getInstance(App.instance).drawable
            } catch (e: Exception) {
                ColorDrawable(Color.BLACK)
            }
    }

}
