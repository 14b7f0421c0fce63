/*
 * Runs an editor for notification look presets: each NotifPrefData in dataList gets a live preview
 * page in contentPager, and a two-tab panel below holds background and text controls. currentData
 * and currentPanel follow the shown page and are reset by pageChangeListener and
 * NotifPagerAdapter. Each control handler either writes into currentData and its preview or, when
 * canEditDirectly refuses, copies the preset and appends the copy through addDataPage as one
 * trailing page titled defaultTitle. Listeners are detached while controls are filled from code.
 * Apply stores the shown preset in App.preferences and notifies PlayingService, and onDestroy
 * writes the whole list back through OthersDbHolder.
 */
package io.landaria.player.Activities

import android.animation.Animator
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RectShape
import android.os.Build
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
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.astuetz.PagerSlidingTabStrip
import com.viewpagerindicator.CirclePageIndicator
import io.dropp.player.R
import io.reactivex.Observable
import io.landaria.player.AbsMainActivity
import io.landaria.player.App
import io.landaria.player.Datas.NotifPrefData
import io.landaria.player.Datas.device.DeviceRom
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Datas.main.LocalAudio
import io.landaria.player.Dialogs.ColorPickerDialog
import io.landaria.player.Dialogs.NewPlaylistDialog
import io.landaria.player.Helpers.SystemBarTinter
import io.landaria.player.Helpers.OthersDbHolder
import io.landaria.player.Services.PlayingService
import io.landaria.player.Utils.ViewUtils.animateHeight
import io.landaria.player.Utils.ViewUtils.animateHeightTo
import io.landaria.player.Utils.ViewUtils.setMargins
import io.landaria.player.Utils.albumOrUnknown
import io.landaria.player.Utils.artistOrUnknown
import io.landaria.player.Utils.genreOrUnknown
import io.landaria.player.Utils.SystemUtils
import io.landaria.player.Utils.ThemeUtils
import java.util.ArrayList
import java.util.HashMap

/**
 * The activity itself is the listener for the tab strip, the buttons, the check boxes, the color
 * picker and the spinners, so each handler dispatches on the view id or on the picker token.
 */
class NotifPrefActivity : BaseActivity(), ViewPager.OnPageChangeListener, View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, ColorPickerDialog.ColorPickerCallback, AdapterView.OnItemSelectedListener {

    /**
     * Set by hidePanel once its fade ends and cleared by showPanel; buttonHide reads it to choose
     * which of the two to run.
     */
    private var panelHidden: Boolean = false
    /**
     * Which of the four text lines the text tab edits, one of the TEXT_MODE_* values; it picks the
     * field suffix 0 to 3 in every text handler.
     */
    private var textMode: Int = 0
    private lateinit var italicCheck: CheckBox
    private lateinit var boldCheck: CheckBox

    /**
     * One preset per content page, and the list index equals the pager position; titlesAdapter
     * holds the titles in the same order.
     */
    lateinit var dataList: ArrayList<NotifPrefData>

    private lateinit var hideButton: Button
    private lateinit var contentPager: ViewPager
    private lateinit var tabsPager: ViewPager
    private var pagerAdapter: NotifPagerAdapter? = null
    private lateinit var backgroundButton: Button
    private lateinit var iconsButton: Button
    private lateinit var backgroundView: View
    /**
     * The preset of the page on screen, taken as dataList[position] by the page listener and by
     * NotifPagerAdapter.instantiateItem.
     */
    private lateinit var currentData: NotifPrefData

    /**
     * Counts the onItemSelected calls that are ignored before onPostCreate; see onItemSelected.
     */
    private var spinnerWarmup: Int = 0
    /**
     * Page read from "wnotif_pref_cur_page", or from DeviceRom.detect() when that key is absent;
     * the menu uses it to decide on delete, and deletion shifts it.
     */
    private var startPage: Int = 0
    /**
     * When true, onCreate pushes the root below the status bar and the content pager below the
     * status bar plus the action bar size.
     */
    private var adjustForInsets: Boolean = false
    private lateinit var textLineSpinner: Spinner
    private lateinit var textKindSpinner: Spinner
    private lateinit var fontsSpinner: Spinner
    private lateinit var sizeSpinner: Spinner
    private lateinit var pageIndicator: CirclePageIndicator
    private lateinit var defaultArtButton: Button
    private lateinit var textColorButton: Button
    private lateinit var actionSpinner: Spinner
    /**
     * When true, the jelly preview of every panel is hidden; stored under "onlysmallnotif" by
     * Apply and in the saved state.
     */
    private var onlySmall: Boolean = false
    private lateinit var tabStrip: PagerSlidingTabStrip
    private var titlesAdapter: ArrayAdapter<String>? = null
    /**
     * While false, canEditDirectly lets every edit go into currentData, so callbacks fired while
     * controls are refreshed for a new page never spawn copies; initTextPage first turns it on.
     */
    private var pagerSyncEnabled: Boolean = false
    /**
     * Previews that NotifPagerAdapter currently holds, keyed by page position; destroyItem drops
     * entries, and the only-small check box changes just these.
     */
    private val panelsByPage = HashMap<Int, NotifPanel>()

    /**
     * Preview views of the shown page; handlers restyle it in place when they edit currentData
     * directly.
     */
    lateinit var currentPanel: NotifPanel

    /**
     * Callbacks for the dialog that names the unsaved preset. Naming it replaces defaultTitle in
     * the action bar list, so the save item vanishes after invalidateOptionsMenu, because
     * onCreateOptionsMenu offers save only for that title.
     */
    private val newPlaylistListener = object : NewPlaylistDialog.PlaylistCallback {
        override fun checkNameExists(name: String): Observable<Boolean> {
            // The scan runs at subscription, and it emits true when any preset, the unsaved one
            // included, already has this title.
            return Observable.fromCallable { dataList.any { it.title == name } }
        }

        override fun onNameSubmitted(name: String) {
            // remove drops the first title equal to defaultTitle, and add appends, which matches
            // addDataPage keeping the unsaved preset last.
            titlesAdapter!!.remove(defaultTitle)
            titlesAdapter!!.add(name)
            currentData.title = name
            saveCurrentData()
            invalidateOptionsMenu()
        }
    }

    /**
     * Listener of contentPager. Because the pager holds this one listener, every scroll event is
     * passed on to pageIndicator by hand.
     */
    private val pageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) {
            pageIndicator.onPageScrollStateChanged(state)
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            pageIndicator.onPageScrolled(position, positionOffset, positionOffsetPixels)
        }

        override fun onPageSelected(position: Int) {
            // Sync is off while the controls below are refilled from the new preset, so any
            // callback they fire edits that preset instead of copying it.
            pagerSyncEnabled = false
            pageIndicator.onPageSelected(position)
            // A page without a built panel is skipped; NotifPagerAdapter.instantiateItem sets
            // currentData and currentPanel when it builds the current page.
            val panel = panelsByPage[position]
            if (panel != null) {
                currentData = dataList[position]
                currentPanel = panel
                setButtonColor(backgroundButton, currentData.backgroundColor)
                setButtonColor(iconsButton, currentData.iconsColor)
                setButtonColor(defaultArtButton, currentData.artColor)
                // Resets the text kind spinner to the title line without firing onItemSelected;
                // setTextMode then loads the title fields.
                if (textKindSpinner.selectedItemPosition != 0) {
                    setSpinnerSelection(0, textKindSpinner)
                }
                setTextMode(TEXT_MODE_TITLE, false)
                // Keeps the action bar preset spinner on the same index as the pager.
                actionSpinner.setSelection(position)
                invalidateOptionsMenu()
                pagerSyncEnabled = true
            }
        }
    }

    /**
     * Sample track shown in every preview. Artist and title come from the "last_artist" and
     * "last_title" preferences, with "<unknown>" when absent, read once as the activity object is
     * built.
     */
    private val sampleAudio = LocalAudio("Album", App.preferences.getString("last_artist", "<unknown>")!!, App.preferences.getString("last_title", "<unknown>")!!, "/storage/sample/test/url", 0L, "Genre", 250, 320)

    /**
     * Views of one preview page. Fields prefixed notif live inside notifView and those prefixed
     * jelly inside jellyView; both layouts reuse the same ids, so createPanel looks each one up
     * inside its own container.
     */
    class NotifPanel {
        var notifView: View? = null
        var jellyView: View? = null
        var root: View? = null
        var divider: View? = null
        var notifTitle: TextView? = null
        var notifArtist: TextView? = null
        var jellyTitle: TextView? = null
        var jellyArtist: TextView? = null

        var jellyCount: TextView? = null
        var jellyAdditionalText: TextView? = null
        var notifPlay: ImageView? = null
        var notifNext: ImageView? = null
        var notifPrevious: ImageView? = null
        var notifClose: ImageView? = null
        var notifAlbum: ImageView? = null
        var jellyPlay: ImageView? = null
        var jellyNext: ImageView? = null
        var jellyPrevious: ImageView? = null
        var jellyClose: ImageView? = null
        var jellyAlbum: ImageView? = null
    }

    /**
     * Puts currentData into dataList at the content pager's current index, so it assumes
     * currentData belongs to the page on screen.
     */
    private fun saveCurrentData() {
        val page = contentPager.currentItem
        dataList[page] = currentData
    }

    /**
     * Fades the tab strip and the tab pager out over 100 ms, then shrinks backgroundView to 56 dp
     * and hides both views. One animation object runs on two views, so its end callback can arrive
     * twice, and the flag lets the body run once.
     */
    private fun hidePanel() {
        val anim = AlphaAnimation(1f, 0f)
        anim.duration = 100
        anim.setAnimationListener(object : Animation.AnimationListener {
            private var rotationAnimationDone = false

            override fun onAnimationEnd(animation: Animation) {
                if (rotationAnimationDone) return
                rotationAnimationDone = true
                backgroundView.animateHeightTo(ThemeUtils.dpToPx(56), null)
                hideButton.setText(R.string.show)
                panelHidden = true
                tabsPager.visibility = View.INVISIBLE
                tabStrip.visibility = View.INVISIBLE
            }

            override fun onAnimationRepeat(animation: Animation) {}

            override fun onAnimationStart(animation: Animation) {}
        })
        tabsPager.startAnimation(anim)
        tabStrip.startAnimation(anim)
    }

    /**
     * Changes may be written into the shown preset only while it is unsaved or while the pager is switching pages;
     * otherwise a modified copy is added as a new page.
     */
    private fun canEditDirectly(): Boolean {
        return currentData.title == defaultTitle || !pagerSyncEnabled
    }

    /**
     * Reverse of hidePanel: backgroundView is first animated to the widget_preference_panel_height
     * dimension, and only when that ends are the tabs faded back in and the button text reset.
     */
    private fun showPanel() {
        panelHidden = false
        backgroundView.animateHeight(
                resources.getDimensionPixelSize(R.dimen.widget_preference_panel_height),
                backgroundView.height,
                object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator?) {}

                    override fun onAnimationCancel(animation: Animator?) {}

                    override fun onAnimationStart(animation: Animator?) {}

                    override fun onAnimationEnd(animation: Animator) {
                        // The fade begins after the height animation so the tabs reappear inside
                        // the full-height panel.
                        val anim = AlphaAnimation(0f, 1f)
                        anim.duration = 100
                        anim.setAnimationListener(object : Animation.AnimationListener {
                            private var alphaAnimationDone = false
                            override fun onAnimationEnd(animation: Animation) {
                                // The same animation runs on two views, so this guard keeps the
                                // body to one run.
                                if (!alphaAnimationDone) {
                                    tabsPager.visibility = View.VISIBLE
                                    tabStrip.visibility = View.VISIBLE
                                    alphaAnimationDone = true
                                }
                            }

                            override fun onAnimationRepeat(animation: Animation) {}

                            override fun onAnimationStart(animation: Animation) {}
                        })
                        tabsPager.startAnimation(anim)
                        tabStrip.startAnimation(anim)
                        hideButton.setText(R.string.hide)
                    }

                }
        )
    }

    /**
     * Builds the two-tab pager, Main and Text, with TabPagerAdapter and ties the strip to it; the
     * activity's own page listener methods, which do nothing, receive its page events.
     */
    private fun setupTabs() {
        tabStrip = findViewById(R.id.tabs)
        val adapter = TabPagerAdapter()
        tabsPager = findViewById(R.id.pagerTabs)
        // The limit is above the page count, so neither tab page is destroyed and the controls
        // bound in initBackgroundPage and initTextPage stay attached to live views.
        tabsPager.offscreenPageLimit = 4
        tabsPager.adapter = adapter
        tabStrip.setViewPager(tabsPager)
        tabStrip.setOnPageChangeListener(this)
        tabStrip.setDividerPadding(0)
        tabStrip.setDividerColor(0x33b5e5)
        tabStrip.setIndicatorColor(0x33b5e5)
        tabStrip.setIndicatorColorResource(R.color.blue_text)
    }

    /**
     * Both preview layouts share the preset's background color.
     */
    private fun setPanelBackground(color: Int, panel: NotifPanel) {
        panel.notifView!!.setBackgroundColor(color)
        panel.jellyView!!.setBackgroundColor(color)
    }

    /**
     * Tints the fallback cover set in createPanel in both layouts.
     */
    private fun setCoverTint(color: Int, panel: NotifPanel) {
        panel.notifAlbum!!.setColorFilter(color)
        panel.jellyAlbum!!.setColorFilter(color)
    }

    /**
     * Tints the four control icons of each layout, eight views in all.
     */
    private fun setIconTint(color: Int, panel: NotifPanel) {
        panel.notifNext!!.setColorFilter(color)
        panel.notifPrevious!!.setColorFilter(color)
        panel.notifPlay!!.setColorFilter(color)
        panel.notifClose!!.setColorFilter(color)
        panel.jellyNext!!.setColorFilter(color)
        panel.jellyPrevious!!.setColorFilter(color)
        panel.jellyPlay!!.setColorFilter(color)
        panel.jellyClose!!.setColorFilter(color)
    }

    /**
     * Shows the color as a filled 20 dp square at the button's right end; a new drawable is made
     * on each call.
     */
    private fun setButtonColor(button: Button, color: Int) {
        val square = ShapeDrawable(RectShape())
        square.paint.color = color
        square.paint.style = Paint.Style.FILL
        square.intrinsicHeight = ThemeUtils.dpToPx(20)
        square.intrinsicWidth = ThemeUtils.dpToPx(20)
        button.setCompoundDrawablesWithIntrinsicBounds(null, null, square, null)
    }

    /**
     * Applies a whole preset to both layouts of a panel. Suffixes 0 to 3 mean title, artist,
     * additional text and count, and only title and artist exist in the notif layout. Sizes go
     * through calcTextSize: textSize0 of 5 gives 19 sp in notif and 20 sp in jelly.
     */
    private fun bindPanel(panel: NotifPanel, data: NotifPrefData) {
        applyTypeface(data.textItalic0, data.textBold0, data.textFont0, panel.jellyTitle!!, panel.notifTitle)
        applyTypeface(data.textItalic1, data.textBold1, data.textFont1, panel.jellyArtist!!, panel.notifArtist)
        applyTypeface(data.textItalic2, data.textBold2, data.textFont2, panel.jellyAdditionalText!!, null)
        applyTypeface(data.textItalic3, data.textBold3, data.textFont3, panel.jellyCount!!, null)
        panel.notifTitle!!.setTextColor(data.notifTextColor0)
        panel.jellyTitle!!.setTextColor(data.notifTextColor0)
        panel.notifArtist!!.setTextColor(data.notifTextColor1)
        panel.jellyArtist!!.setTextColor(data.notifTextColor1)
        panel.jellyAdditionalText!!.setTextColor(data.notifTextColor2)
        panel.jellyCount!!.setTextColor(data.notifTextColor3)
        panel.notifTitle!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, calcTextSize(data.textSize0, 17).toFloat())
        panel.jellyTitle!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, calcTextSize(data.textSize0, 18).toFloat())
        panel.notifArtist!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, calcTextSize(data.textSize1, 14).toFloat())
        panel.jellyArtist!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, calcTextSize(data.textSize1, 14).toFloat())
        panel.jellyAdditionalText!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, calcTextSize(data.textSize2, 14).toFloat())
        panel.jellyCount!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, calcTextSize(data.textSize3, 14).toFloat())
        // Only hides the jelly layout; the only-small check box handler is what shows it again.
        if (onlySmall || Build.VERSION.SDK_INT < 16) {
            panel.jellyView!!.visibility = View.GONE
        }
        // The preview passes total 100 and position 50, so line mode 11 reads "51/100".
        val titleText = formatAudioText(data.textLine0, sampleAudio, 100, 50)
        // A null text from formatAudioText hides the view instead of showing an empty line.
        setTextOrHide(titleText, panel.notifTitle!!)
        setTextOrHide(titleText, panel.jellyTitle!!)
        val artistText = formatAudioText(data.textLine1, sampleAudio, 100, 50)
        setTextOrHide(artistText, panel.notifArtist!!)
        setTextOrHide(artistText, panel.jellyArtist!!)
        setTextOrHide(formatAudioText(data.textLine2, sampleAudio, 100, 50), panel.jellyAdditionalText!!)
        setTextOrHide(formatAudioText(data.textLine3, sampleAudio, 100, 50), panel.jellyCount!!)
        setIconTint(data.iconsColor, panel)
        setPanelBackground(data.backgroundColor, panel)
        setCoverTint(data.artColor, panel)
    }

    /**
     * Selects a position with the listener detached and reattaches it in a posted runnable, so a
     * selection callback the spinner delivers before that runnable runs finds no listener.
     */
    private fun setSpinnerSelection(position: Int, spinner: Spinner) {
        spinner.onItemSelectedListener = null
        spinner.setSelection(position)
        spinner.post { spinner.onItemSelectedListener = this@NotifPrefActivity }
    }

    private fun setTextOrHide(text: String?, textView: TextView) {
        if (text == null) {
            textView.visibility = View.GONE
        } else {
            textView.text = text
            textView.visibility = View.VISIBLE
        }
    }

    /**
     * fontType is the fonts spinner position mapped through the TF_* constants, and any other
     * value throws. Italic and bold together give BOLD_ITALIC. The paired view is null for the
     * lines that exist only in the jelly layout.
     */
    private fun applyTypeface(isItalic: Boolean, isBold: Boolean, fontType: Int, textView: TextView, pairedTextView: TextView?) {
        val tf = when (fontType) {
            TF_DEFAULT -> Typeface.DEFAULT
            TF_SANS -> Typeface.SANS_SERIF
            TF_SERIF -> Typeface.SERIF
            TF_MONO -> Typeface.MONOSPACE
            else -> throw IllegalArgumentException("Invalid font passed = " + fontType)
        }
        val style = if (isItalic && isBold) Typeface.BOLD_ITALIC else if (isItalic) Typeface.ITALIC else if (isBold) Typeface.BOLD else Typeface.NORMAL
        textView.setTypeface(tf, style)
        pairedTextView?.setTypeface(tf, style)
    }

    /**
     * Returns the stored color of the line picked by mode, used to open the text color picker on
     * it; an unknown mode throws.
     */
    private fun getColorForMode(mode: Int): Int {
        return when (mode) {

            TEXT_MODE_TITLE -> currentData.notifTextColor0

            TEXT_MODE_ARTIST -> currentData.notifTextColor1

            TEXT_MODE_ADDITIONAL -> currentData.notifTextColor2

            TEXT_MODE_COUNT -> currentData.notifTextColor3

            else -> throw IllegalArgumentException("mode is invalid $mode")
        }
    }

    /**
     * Replaces the toolbar title with a 220 dp dropdown of preset titles. Its id lets
     * onItemSelected tell it from the tab controls, and its adapter must stay in step with
     * dataList through addDataPage, deletion and renaming.
     */
    private fun setupActionBar(startPage: Int) {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        actionSpinner = Spinner(this, Spinner.MODE_DROPDOWN).also { it.id = R.id.itemSpinnerAction }
        // ArrayAdapter add and remove change this list, so it is a mutable copy of the titles.
        val titles = ArrayList<String>().apply { addAll(dataList.map { it.title }) }
        titlesAdapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, android.R.id.text1, titles)
        actionSpinner.adapter = titlesAdapter
        // The start selection is set before the listener is attached, so it triggers no page
        // change.
        actionSpinner.setSelection(startPage)
        actionSpinner.onItemSelectedListener = this
        supportActionBar?.apply {
            setDisplayShowTitleEnabled(false)
            setDisplayShowCustomEnabled(true)
            val params = ActionBar.LayoutParams(ThemeUtils.dpToPx(220), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL or Gravity.LEFT)
            params.leftMargin = ThemeUtils.dpToPx(5)
            setCustomView(actionSpinner, params)
        }
    }

    /**
     * The adapter is set before setCurrentItem so the start page exists. pageChangeListener is
     * installed after the indicator is bound, which makes it the pager's listener, and it forwards
     * events to the indicator.
     */
    private fun setupContentPager(startPage: Int) {
        pagerAdapter = NotifPagerAdapter()
        contentPager.adapter = pagerAdapter
        contentPager.setCurrentItem(startPage, false)
        contentPager.pageMargin = ThemeUtils.dpToPx(8)
        pageIndicator = findViewById(R.id.circlePageIndicator)
        pageIndicator.setViewPager(contentPager)
        contentPager.setOnPageChangeListener(pageChangeListener)
    }

    /**
     * Binds the background tab. The local check box shadows the field, so the field is read as
     * this.onlySmall; setting isChecked after the listener is attached runs onCheckedChanged when
     * the stored value is true, hiding the jelly previews already built.
     */
    private fun initBackgroundPage(root: View) {
        val onlySmall = root.findViewById<CheckBox>(R.id.checkOnlySmall)
        backgroundButton = root.findViewById(R.id.buttonBackground)
        iconsButton = root.findViewById(R.id.buttonIcons)
        defaultArtButton = root.findViewById(R.id.buttonDefaultArtColor)

        onlySmall.setOnCheckedChangeListener(this)
        backgroundButton.setOnClickListener(this)
        iconsButton.setOnClickListener(this)
        defaultArtButton.setOnClickListener(this)

        onlySmall.isChecked = this.onlySmall
        setButtonColor(backgroundButton, currentData.backgroundColor)
        setButtonColor(iconsButton, currentData.iconsColor)
        setButtonColor(defaultArtButton, currentData.artColor)
    }

    /**
     * Binds the text tab controls and fills them for the title line. Only here does
     * pagerSyncEnabled first become true, so copy-on-edit is possible only once this tab exists.
     */
    private fun initTextPage(root: View) {
        textKindSpinner = root.findViewById(R.id.spinnerTextKind)
        fontsSpinner = root.findViewById(R.id.spinnerFonts)
        sizeSpinner = root.findViewById(R.id.spinnerSize)
        textLineSpinner = root.findViewById(R.id.spinnerTextLine)
        italicCheck = root.findViewById(R.id.checkItalic)
        boldCheck = root.findViewById(R.id.checkBold)
        italicCheck.setOnCheckedChangeListener(this)
        boldCheck.setOnCheckedChangeListener(this)
        textColorButton = root.findViewById(R.id.buttonTextColor)
        textColorButton.setOnClickListener(this)
        fontsSpinner.onItemSelectedListener = this
        sizeSpinner.onItemSelectedListener = this
        textKindSpinner.onItemSelectedListener = this
        textLineSpinner.onItemSelectedListener = this
        setTextMode(TEXT_MODE_TITLE, false)
        pagerSyncEnabled = true
    }

    /**
     * Makes mode the edited line and loads its font, size, line kind, style and color into the
     * controls. Unless the call comes from the spinners, their listeners and the check box
     * listeners are detached first and reattached in posted runnables, so loading values is not
     * taken as an edit; the text kind spinner keeps its listener.
     */
    private fun setTextMode(mode: Int, setFromSpinners: Boolean) {
        this.textMode = mode
        if (!setFromSpinners) {
            fontsSpinner.onItemSelectedListener = null
            sizeSpinner.onItemSelectedListener = null
            textLineSpinner.onItemSelectedListener = null
            italicCheck.setOnCheckedChangeListener(null)
            boldCheck.setOnCheckedChangeListener(null)
        }
        // Every branch reads the preset of the page on screen, so page changes must set
        // currentData before calling this.
        val dt = currentData
        when (mode) {
            TEXT_MODE_TITLE -> {
                fontsSpinner.setSelection(dt.textFont0, false)
                sizeSpinner.setSelection(dt.textSize0, false)
                textLineSpinner.setSelection(dt.textLine0, false)
                italicCheck.isChecked = dt.textItalic0
                boldCheck.isChecked = dt.textBold0
                setButtonColor(textColorButton, dt.notifTextColor0)
            }

            TEXT_MODE_ARTIST -> {
                fontsSpinner.setSelection(dt.textFont1, false)
                sizeSpinner.setSelection(dt.textSize1, false)
                textLineSpinner.setSelection(dt.textLine1, false)
                italicCheck.isChecked = dt.textItalic1
                boldCheck.isChecked = dt.textBold1
                setButtonColor(textColorButton, dt.notifTextColor1)
            }

            TEXT_MODE_ADDITIONAL -> {
                fontsSpinner.setSelection(dt.textFont2, false)
                sizeSpinner.setSelection(dt.textSize2, false)
                textLineSpinner.setSelection(dt.textLine2, false)
                italicCheck.isChecked = dt.textItalic2
                boldCheck.isChecked = dt.textBold2
                setButtonColor(textColorButton, dt.notifTextColor2)
            }


            TEXT_MODE_COUNT -> {
                fontsSpinner.setSelection(dt.textFont3, false)
                sizeSpinner.setSelection(dt.textSize3, false)
                textLineSpinner.setSelection(dt.textLine3, false)
                italicCheck.isChecked = dt.textItalic3
                boldCheck.isChecked = dt.textBold3
                setButtonColor(textColorButton, dt.notifTextColor3)
            }


            else -> throw IllegalArgumentException("textMode is invalid $textMode")
        }
        if (!setFromSpinners) {
            fontsSpinner.post { fontsSpinner.onItemSelectedListener = this@NotifPrefActivity }
            sizeSpinner.post { sizeSpinner.onItemSelectedListener = this@NotifPrefActivity }
            textLineSpinner.post { textLineSpinner.onItemSelectedListener = this@NotifPrefActivity }
            italicCheck.post { italicCheck.setOnCheckedChangeListener(this@NotifPrefActivity) }
            boldCheck.post { boldCheck.setOnCheckedChangeListener(this@NotifPrefActivity) }

        }
    }

    /**
     * mode is the edited line and textKind the line spinner position given to formatAudioText. The
     * preset is either changed with its preview updated and stored, or copied with the change and
     * appended as the unsaved page; the handlers below follow the same pattern.
     */
    private fun applyTextKind(mode: Int, textKind: Int) {
        val text = formatAudioText(textKind, sampleAudio, 100, 50)
        when (mode) {
            TEXT_MODE_TITLE -> if (canEditDirectly()) {
                currentData.textLine0 = textKind
                setTextOrHide(text, currentPanel.notifTitle!!)
                setTextOrHide(text, currentPanel.jellyTitle!!)
                saveCurrentData()
            } else {
                // Only the copy carries the change; currentData and its page stay as they were,
                // and addDataPage then moves the pager to the copy.
                val copy = currentData.copy()
                copy.textLine0 = textKind
                addDataPage(copy)
            }

            TEXT_MODE_ARTIST -> if (canEditDirectly()) {
                currentData.textLine1 = textKind
                setTextOrHide(text, currentPanel.notifArtist!!)
                setTextOrHide(text, currentPanel.jellyArtist!!)
                saveCurrentData()
            } else {
                val copy = currentData.copy()
                copy.textLine1 = textKind
                addDataPage(copy)
            }

            TEXT_MODE_ADDITIONAL -> if (canEditDirectly()) {
                currentData.textLine2 = textKind
                setTextOrHide(text, currentPanel.jellyAdditionalText!!)
                saveCurrentData()
            } else {
                val copy = currentData.copy()
                copy.textLine2 = textKind
                addDataPage(copy)
            }

            TEXT_MODE_COUNT -> if (canEditDirectly()) {
                currentData.textLine3 = textKind
                setTextOrHide(text, currentPanel.jellyCount!!)
                saveCurrentData()
            } else {
                val copy = currentData.copy()
                copy.textLine3 = textKind
                addDataPage(copy)
            }

            else -> throw IllegalArgumentException("Invalid mode passed = " + mode)
        }
    }

    /**
     * Inflates one preview with no parent, which is why the inflation lint check is suppressed and
     * MATCH_PARENT params are set by hand at the end. Each view is looked up inside notifView or
     * jellyView because both reuse the same ids. The fallback cover is set before bindPanel
     * applies the preset.
     */
    private fun createPanel(data: NotifPrefData): NotifPanel {
        val panel = NotifPanel()
        @SuppressLint("InflateParams") val root = LayoutInflater.from(this).inflate(R.layout.fragment_notif_pref_layout, null)
        panel.jellyView = root.findViewById(R.id.notifJelly)
        panel.notifView = root.findViewById(R.id.notif)
        panel.notifTitle = panel.notifView!!.findViewById(R.id.notifTitle)
        panel.notifArtist = panel.notifView!!.findViewById(R.id.notifArtist)
        panel.jellyTitle = panel.jellyView!!.findViewById(R.id.notifTitle)
        panel.jellyArtist = panel.jellyView!!.findViewById(R.id.notifArtist)
        panel.jellyCount = panel.jellyView!!.findViewById(R.id.textNotifCount)
        panel.jellyAdditionalText = panel.jellyView!!.findViewById(R.id.notifAdditionalText)

        panel.notifNext = panel.notifView!!.findViewById(R.id.notifNext)
        panel.notifPrevious = panel.notifView!!.findViewById(R.id.notifPrevious)
        panel.notifPlay = panel.notifView!!.findViewById(R.id.notifPlay)
        panel.notifClose = panel.notifView!!.findViewById(R.id.notifClose)
        panel.notifAlbum = panel.notifView!!.findViewById(R.id.notifAlbum)

        panel.jellyNext = panel.jellyView!!.findViewById(R.id.notifNext)
        panel.jellyPrevious = panel.jellyView!!.findViewById(R.id.notifPrevious)
        panel.jellyPlay = panel.jellyView!!.findViewById(R.id.notifPlay)
        panel.jellyClose = panel.jellyView!!.findViewById(R.id.notifClose)
        panel.jellyAlbum = panel.jellyView!!.findViewById(R.id.notifAlbum)
        panel.notifAlbum!!.setImageResource(R.drawable.fallback_cover_widget)
        panel.jellyAlbum!!.setImageResource(R.drawable.fallback_cover_widget)
        panel.divider = root.findViewById(R.id.viewDivider)
        panel.root = root
        bindPanel(panel, data)
        root.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return panel
    }

    /**
     * At most one unsaved preset exists, always the last page. Example: with A, B and Unsaved,
     * editing a saved B yields A, B and a B copy titled defaultTitle, which replaces the old
     * unsaved entry in both the list and the titles.
     */
    private fun addDataPage(data: NotifPrefData) {
        if (dataList.last().title == defaultTitle) { // такая страница уже есть, удаляем
            dataList.removeAt(dataList.size - 1)
            titlesAdapter!!.remove(defaultTitle)
        }
        // The new title makes canEditDirectly true for this page, so later edits change it in
        // place.
        data.title = defaultTitle
        titlesAdapter!!.add(data.title)
        dataList.add(data)
        // NotifPagerAdapter.getItemPosition returns POSITION_NONE for the trailing unsaved page,
        // so its old view is destroyed and rebuilt from the new data.
        pagerAdapter!!.notifyDataSetChanged()
        // Scrolls to the new page; the page listener then refills the controls from it.
        contentPager.setCurrentItem(dataList.size - 1)
    }

    /**
     * Two fixed pages, background and text, each with a plain text tab supplied to the strip.
     */
    private inner class TabPagerAdapter : PagerAdapter(), PagerSlidingTabStrip.CustomTabProvider {

        override fun getCount(): Int {
            return 2
        }

        override fun getCustomTabView(position: Int): View {
            val title = when (position) {
                0 -> getString(R.string.main)

                1 -> getString(R.string.text)

                else -> throw IllegalArgumentException("Invalid view position = " + position)
            }
            val tab = TextView(this@NotifPrefActivity)
            tab.text = title
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            tab.setTextColor(resources.getColor(R.color.font_playing))
            val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            params.gravity = Gravity.CENTER
            tab.gravity = Gravity.CENTER
            tab.layoutParams = params
            return tab
        }

        /**
         * Inflates the page for the position and binds its controls to the activity fields; any
         * position other than 0 or 1 throws.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            var child: View? = null
            when (position) {
                0 -> {
                    child = LayoutInflater.from(this@NotifPrefActivity).inflate(R.layout.notif_pref_background, container, false)
                    initBackgroundPage(child)

                }

                1 -> {
                    child = LayoutInflater.from(this@NotifPrefActivity).inflate(R.layout.widget_pref_text, container, false)
                    initTextPage(child)

                }

                else -> throw IllegalArgumentException("invalid position $position")

            }
            child!!.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // The view itself is the page key, matching isViewFromObject.
            container.addView(child, 0)
            return child
        }

        override fun destroyItem(container: View, position: Int, `object`: Any) {
            (container as ViewPager).removeView(`object` as View)
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view === `object`
        }
    }

    /**
     * Bold and italic apply to the line chosen by textMode, edited directly or through a copy as
     * in applyTextKind.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        when (buttonView.id) {
            R.id.checkBold -> when (textMode) {
                TEXT_MODE_TITLE -> if (canEditDirectly()) {
                    currentData.textBold0 = isChecked
                    applyTypeface(currentData.textItalic0, currentData.textBold0, currentData.textFont0, currentPanel.jellyTitle!!, currentPanel.notifTitle)
                    saveCurrentData()
                } else {
                    val copy = currentData.copy()
                    copy.textBold0 = isChecked
                    addDataPage(copy)
                }

                TEXT_MODE_ARTIST -> if (canEditDirectly()) {
                    currentData.textBold1 = isChecked
                    applyTypeface(currentData.textItalic1, currentData.textBold1, currentData.textFont1, currentPanel.jellyArtist!!, currentPanel.notifArtist)
                    saveCurrentData()
                } else {
                    val copy = currentData.copy()
                    copy.textBold1 = isChecked
                    addDataPage(copy)
                }

                TEXT_MODE_ADDITIONAL -> if (canEditDirectly()) {
                    currentData.textBold2 = isChecked
                    applyTypeface(currentData.textItalic2, currentData.textBold2, currentData.textFont2, currentPanel.jellyAdditionalText!!, null)
                    saveCurrentData()
                } else {
                    val copy = currentData.copy()
                    copy.textBold2 = isChecked
                    addDataPage(copy)
                }

                TEXT_MODE_COUNT -> if (canEditDirectly()) {
                    currentData.textBold3 = isChecked
                    applyTypeface(currentData.textItalic3, currentData.textBold3, currentData.textFont3, currentPanel.jellyCount!!, null)
                    saveCurrentData()
                } else {
                    val copy = currentData.copy()
                    copy.textBold3 = isChecked
                    addDataPage(copy)
                }

                else -> throw IllegalArgumentException("Invalid mode passed = " + textMode)
            }

            R.id.checkItalic -> when (textMode) {
                TEXT_MODE_TITLE -> if (canEditDirectly()) {
                    currentData.textItalic0 = isChecked
                    applyTypeface(currentData.textItalic0, currentData.textBold0, currentData.textFont0, currentPanel.jellyTitle!!, currentPanel.notifTitle)
                    saveCurrentData()
                } else {
                    val copy = currentData.copy()
                    copy.textItalic0 = isChecked
                    addDataPage(copy)
                }

                TEXT_MODE_ARTIST -> if (canEditDirectly()) {
                    currentData.textItalic1 = isChecked
                    applyTypeface(currentData.textItalic1, currentData.textBold1, currentData.textFont1, currentPanel.jellyArtist!!, currentPanel.notifArtist)
                    saveCurrentData()
                } else {
                    val copy = currentData.copy()
                    copy.textItalic1 = isChecked
                    addDataPage(copy)
                }

                TEXT_MODE_ADDITIONAL -> if (canEditDirectly()) {
                    currentData.textItalic2 = isChecked
                    applyTypeface(currentData.textItalic2, currentData.textBold2, currentData.textFont2, currentPanel.jellyAdditionalText!!, null)
                    saveCurrentData()
                } else {
                    val copy = currentData.copy()
                    copy.textItalic2 = isChecked
                    addDataPage(copy)
                }

                TEXT_MODE_COUNT -> if (canEditDirectly()) {
                    currentData.textItalic3 = isChecked
                    applyTypeface(currentData.textItalic3, currentData.textBold3, currentData.textFont3, currentPanel.jellyCount!!, null)
                    saveCurrentData()
                } else {
                    val copy = currentData.copy()
                    copy.textItalic3 = isChecked
                    addDataPage(copy)
                }

                else -> throw IllegalArgumentException("Invalid mode passed = " + textMode)
            }

            // Only panels in panelsByPage change now; panels built later read onlySmall in
            // bindPanel. The flag is stored only by Apply or the saved state.
            R.id.checkOnlySmall -> {
                for (panel in panelsByPage.values) {
                    panel.jellyView!!.visibility = if (isChecked) View.GONE else View.VISIBLE
                }
                onlySmall = isChecked
            }
        }
    }

    /**
     * Apply stores the shown preset, the page index and onlySmall, asks PlayingService to reload
     * them and closes. Color buttons open one ColorPickerDialog under TAG_COLOR_PICKER, and the
     * token tells onColorPicked what to recolor.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.buttonApply -> {
                currentData.saveToPreferences(App.preferences)
                App.preferences.edit()
                        .putInt("wnotif_pref_cur_page", contentPager.currentItem)
                        .putBoolean("onlysmallnotif", onlySmall)
                        .apply()
                // The intent action string is what PlayingService receives for the change.
                startService(Intent(this, PlayingService::class.java).setAction(".Notif_prefChanged"))
                finish()
            }

            R.id.buttonBackground -> {
                val dialog = ColorPickerDialog.createInstance(currentData.backgroundColor, BACKGROUND, true)
                dialog.setListener(this)
                dialog.show(supportFragmentManager, TAG_COLOR_PICKER)
            }

            R.id.buttonDefaultArtColor -> {
                val dialogArt = ColorPickerDialog.createInstance(currentData.artColor, COVER, true)
                dialogArt.setListener(this)
                dialogArt.show(supportFragmentManager, TAG_COLOR_PICKER)
            }

            R.id.buttonHide -> if (panelHidden)
                showPanel()
            else
                hidePanel()

            R.id.buttonIcons -> {
                val dialogIcon = ColorPickerDialog.createInstance(currentData.iconsColor, ICONS, true)
                dialogIcon.setListener(this)
                dialogIcon.show(supportFragmentManager, TAG_COLOR_PICKER)
            }

            R.id.buttonTextColor -> {
                // Every text line uses the TEXT_0 token; onColorPicked picks the line from
                // textMode, and the picker opens on that line's current color.
                val dialogText = ColorPickerDialog.createInstance(getColorForMode(textMode), TEXT_0, true)
                dialogText.setListener(this)
                dialogText.show(supportFragmentManager, TAG_COLOR_PICKER)
            }
        }
    }

    /**
     * Reads startPage, loads the presets, builds the current preview, then the action bar, the
     * pager and the tabs; the tabs come after currentData is set because initTextPage reads it.
     */
    @SuppressLint("InflateParams")
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Phones are locked to portrait; tablets keep any orientation.
        if (!ThemeUtils.isTablet()) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        setContentView(R.layout.notification_preferences)
        contentPager = findViewById(R.id.pagerContent)
        startPage = App.preferences.getInt("wnotif_pref_cur_page", -1)
        if (startPage == -1) {
            // With no stored page, the start page comes from DeviceRom.detect().
            startPage = DeviceRom.detect().toInt()
        }
        val currentPage: Int
        if (savedInstanceState == null) {
            dataList = OthersDbHolder.getOthersDb().loadNotifPrefs()
            // The stored page is clamped: a start page of 5 with three presets opens page 0.
            currentPage = if (startPage < dataList.size) startPage else 0
            onlySmall = App.preferences.getBoolean("onlysmallnotif", false)
        } else {
            // After recreation the edited list, unsaved copy included, comes from the bundle
            // written in onSaveInstanceState, and dialogs restored by the fragment manager get
            // this instance as listener again.
            dataList = savedInstanceState.getParcelableArrayList<NotifPrefData>("datas")!!
            onlySmall = savedInstanceState.getBoolean("onlysmallnotif", false)
            (supportFragmentManager.findFragmentByTag(TAG_COLOR_PICKER) as ColorPickerDialog?)?.setListener(this)
            (supportFragmentManager.findFragmentByTag(TAG_NEW_PLAYLIST) as NewPlaylistDialog?)?.setCallback(newPlaylistListener)
            currentPage = savedInstanceState.getInt("curPage")
        }
        currentData = dataList[currentPage]
        val panel = createPanel(currentData)
        currentPanel = panel
        // Seeding the map lets NotifPagerAdapter reuse this panel for the start page instead of
        // building a second one.
        panelsByPage[currentPage] = panel
        setupActionBar(currentPage)
        val dwBackground = findViewById<ImageView>(R.id.imageBackground)
        dwBackground.setImageDrawable(BackgroundHolder.backgroundDrawable())
        backgroundView = findViewById(R.id.viewBackground)
        hideButton = findViewById(R.id.buttonHide)
        hideButton.setOnClickListener(this)
        findViewById<View>(R.id.buttonApply).setOnClickListener(this)
        setupContentPager(currentPage)
        // Margins move the root below the status bar and the pager below it plus the action bar
        // size.
        if (adjustForInsets) {
            val sbHeight = AbsMainActivity.getStatusBarHeight(resources)
            AbsMainActivity.rootView(this).setMargins(top = sbHeight)
            contentPager.setMargins(top = sbHeight + ThemeUtils.resolveDimension(android.R.attr.actionBarSize, this))
        }
        setupTabs()
        // The navigation bar color comes from the navbar_widget_notif_color array and is applied
        // through SystemBarTinter.
        val navbarColor = SystemBarTinter.create(this, R.array.navbar_widget_notif_color,
                listOfNotNull(SystemBarTinter.createContent(findViewById<View>(R.id.notifPrefWithoutBackground), marginOffset = false)))
        SystemBarTinter.applyToView(this, navbarColor)
    }

    /**
     * Delete is offered only past the first two pages and never on startPage: with startPage 0,
     * page 2 gets it and page 1 does not. Save is offered only while the preset still has
     * defaultTitle.
     */
    public override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val curItem = contentPager.currentItem
        if (curItem != startPage && curItem > 1) {
            menuInflater.inflate(R.menu.bar_delete, menu)
        }
        if (currentData.title == defaultTitle) {
            menuInflater.inflate(R.menu.bar_save, menu)
        }
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * The list is written to the database on every destroy, including the unsaved copy.
     */
    override fun onDestroy() {
        super.onDestroy()
        OthersDbHolder.getOthersDb().saveNotifPrefs(dataList)
    }

    /**
     * The first five selection callbacks are dropped until onPostCreate raises the counter. The
     * preset spinner moves the pager; font, size and line apply to the line chosen by textMode;
     * the text kind spinner switches that line.
     */
    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        if (spinnerWarmup < 5) {
            spinnerWarmup++
            return
        }
        when (parent.id) {
            R.id.itemSpinnerAction -> {
                // Sync is off across the page change, and the page listener leaves it on when
                // done.
                pagerSyncEnabled = false
                contentPager.setCurrentItem(position, true)
                pagerSyncEnabled = true
            }

            R.id.spinnerFonts -> when (textMode) {
                TEXT_MODE_TITLE -> if (canEditDirectly()) {
                    currentData.textFont0 = position
                    applyTypeface(currentData.textItalic0, currentData.textBold0, currentData.textFont0, currentPanel.jellyTitle!!, currentPanel.notifTitle)
                    saveCurrentData()
                } else {
                    val copy = currentData.copy()
                    copy.textFont0 = position
                    addDataPage(copy)
                }

                TEXT_MODE_ARTIST -> if (canEditDirectly()) {
                    currentData.textFont1 = position
                    applyTypeface(currentData.textItalic1, currentData.textBold1, currentData.textFont1, currentPanel.jellyArtist!!, currentPanel.notifArtist)
                    saveCurrentData()
                } else {
                    val copy = currentData.copy()
                    copy.textFont1 = position
                    addDataPage(copy)
                }

                TEXT_MODE_ADDITIONAL -> if (canEditDirectly()) {
                    currentData.textFont2 = position
                    applyTypeface(currentData.textItalic2, currentData.textBold2, currentData.textFont2, currentPanel.jellyAdditionalText!!, null)
                    saveCurrentData()
                } else {
                    val copy = currentData.copy()
                    copy.textFont2 = position
                    addDataPage(copy)
                }

                TEXT_MODE_COUNT -> if (canEditDirectly()) {
                    currentData.textFont3 = position
                    applyTypeface(currentData.textItalic3, currentData.textBold3, currentData.textFont3, currentPanel.jellyCount!!, null)
                    saveCurrentData()
                } else {
                    val copy = currentData.copy()
                    copy.textFont3 = position
                    addDataPage(copy)
                }

                else -> throw IllegalArgumentException("Invalid mode passed = " + textMode)
            }

            // Size positions go through calcTextSize: position 0 gives the title 14 sp in notif
            // and 15 sp in jelly.
            R.id.spinnerSize -> when (textMode) {
                TEXT_MODE_TITLE -> if (canEditDirectly()) {
                    currentData.textSize0 = position
                    currentPanel.notifTitle!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, calcTextSize(position, 17).toFloat())
                    currentPanel.jellyTitle!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, calcTextSize(position, 18).toFloat())
                    saveCurrentData()
                } else {
                    val copy = currentData.copy()
                    copy.textSize0 = position
                    addDataPage(copy)
                }

                TEXT_MODE_ARTIST -> if (canEditDirectly()) {
                    currentData.textSize1 = position
                    currentPanel.notifArtist!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, calcTextSize(position, 14).toFloat())
                    currentPanel.jellyArtist!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, calcTextSize(position, 14).toFloat())
                    saveCurrentData()
                } else {
                    val copy = currentData.copy()
                    copy.textSize1 = position
                    addDataPage(copy)
                }

                TEXT_MODE_ADDITIONAL -> if (canEditDirectly()) {
                    currentData.textSize2 = position
                    currentPanel.jellyAdditionalText!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, calcTextSize(position, 14).toFloat())
                    saveCurrentData()
                } else {
                    val copy = currentData.copy()
                    copy.textSize2 = position
                    addDataPage(copy)
                }

                TEXT_MODE_COUNT -> if (canEditDirectly()) {
                    currentData.textSize3 = position
                    currentPanel.jellyCount!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, calcTextSize(position, 14).toFloat())
                    saveCurrentData()
                } else {
                    val copy = currentData.copy()
                    copy.textSize3 = position
                    addDataPage(copy)
                }

                else -> throw IllegalArgumentException("Invalid mode passed = " + textMode)
            }

            // Loads the chosen line into the controls with their listeners detached.
            R.id.spinnerTextKind -> {
                setTextMode(position, false)
            }

            R.id.spinnerTextLine -> applyTextKind(textMode, position)
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>) {

    }


    /**
     * Home closes the activity, delete removes the current preset, and the new playlist item opens
     * the naming dialog with the current preset count.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            finish()
            return true
        } else if (id == R.id.itemDelete) {
            val pos = contentPager.currentItem
            // The title is removed from the adapter by value, before the list entry it mirrors.
            titlesAdapter!!.remove(dataList[pos].title)
            dataList.removeAt(pos)
            pagerAdapter!!.notifyDataSetChanged()
            // Pages past the removed one shift down, so every page is rebuilt from dataList and
            // the pager stays on the same index, or on the new last page.
            contentPager.adapter = pagerAdapter
            contentPager.setCurrentItem(minOf(pos, dataList.size - 1), false)
            // A removed page before startPage shifts it down so it still names the same preset:
            // startPage 3 with page 1 removed becomes 2, and it is stored at once.
            if (pos < startPage) {
                startPage--
                App.preferences.edit().putInt("wnotif_pref_cur_page", startPage).apply()
            }
        } else if (id == R.id.itemNewPlaylist) {
            val dialog = NewPlaylistDialog.newInstance(6, plsCount = dataList.size)
            dialog.setCallback(newPlaylistListener)
            dialog.show(supportFragmentManager, TAG_NEW_PLAYLIST)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * From here on the onItemSelected counter check no longer skips any call.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        spinnerWarmup = 666
    }

    /**
     * Keys match those read in onCreate; putParcelableArrayList requires NotifPrefData to be
     * Parcelable.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelableArrayList("datas", dataList)
        outState.putBoolean("onlysmallnotif", onlySmall)
        outState.putInt("curPage", contentPager.currentItem)
    }

    /**
     * Tab strip page events need no handling, so these three listener methods stay empty.
     */
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    override fun onPageSelected(position: Int) {}

    override fun onPageScrollStateChanged(state: Int) {

    }

    /**
     * The token is the one given to ColorPickerDialog.createInstance. Each target is recolored in
     * currentData, its button swatch and its preview, or copied into the unsaved page when
     * canEditDirectly is false.
     */
    override fun onColorPicked(color: Int, title: String, token: Int) {
        when (token) {
            BACKGROUND -> if (canEditDirectly()) {
                currentData.backgroundColor = color
                setButtonColor(backgroundButton, color)
                setPanelBackground(color, currentPanel)
                saveCurrentData()
            } else {
                val copy = currentData.copy()
                copy.backgroundColor = color
                addDataPage(copy)
            }

            ICONS -> if (canEditDirectly()) {
                currentData.iconsColor = color
                setButtonColor(iconsButton, color)
                setIconTint(color, currentPanel)
                saveCurrentData()
            } else {
                val copy = currentData.copy()
                copy.iconsColor = color
                addDataPage(copy)
            }

            COVER -> if (canEditDirectly()) {
                currentData.artColor = color
                setButtonColor(defaultArtButton, color)
                setCoverTint(color, currentPanel)
                saveCurrentData()
            } else {
                val copy = currentData.copy()
                copy.artColor = color
                addDataPage(copy)
            }

            // The text color goes to the line chosen by textMode.
            TEXT_0 -> when (textMode) {
                TEXT_MODE_TITLE -> if (canEditDirectly()) {
                    currentData.notifTextColor0 = color
                    currentPanel.notifTitle!!.setTextColor(color)
                    currentPanel.jellyTitle!!.setTextColor(color)
                    setButtonColor(textColorButton, color)
                    saveCurrentData()
                } else {
                    val copy = currentData.copy()
                    copy.notifTextColor0 = color
                    addDataPage(copy)
                }

                TEXT_MODE_ARTIST -> if (canEditDirectly()) {
                    currentData.notifTextColor1 = color
                    currentPanel.notifArtist!!.setTextColor(color)
                    currentPanel.jellyArtist!!.setTextColor(color)
                    setButtonColor(textColorButton, color)
                    saveCurrentData()
                } else {
                    val copy = currentData.copy()
                    copy.notifTextColor1 = color
                    addDataPage(copy)
                }

                TEXT_MODE_ADDITIONAL -> if (canEditDirectly()) {
                    currentData.notifTextColor2 = color
                    currentPanel.jellyAdditionalText!!.setTextColor(color)
                    setButtonColor(textColorButton, color)
                    saveCurrentData()
                } else {
                    val copy = currentData.copy()
                    copy.notifTextColor2 = color
                    addDataPage(copy)
                }

                TEXT_MODE_COUNT -> if (canEditDirectly()) {
                    currentData.notifTextColor3 = color
                    currentPanel.jellyCount!!.setTextColor(color)
                    setButtonColor(textColorButton, color)
                    saveCurrentData()
                } else {
                    val copy = currentData.copy()
                    copy.notifTextColor3 = color
                    addDataPage(copy)
                }

                else -> throw IllegalArgumentException("Invalid mode passed = " + textMode)
            }
        }
    }

    /**
     * One page per preset. Panels are cached in panelsByPage by position and tagged with it so
     * getItemPosition can find the preset.
     */
    private inner class NotifPagerAdapter : PagerAdapter() {


        override fun getCount(): Int {
            return dataList.size
        }

        /**
         * Only a trailing unsaved page reports POSITION_NONE, so after addDataPage replaces it the
         * pager rebuilds that page; every other page keeps its view.
         */
        override fun getItemPosition(obj: Any): Int {
            val pos = (obj as View).tag as Int
            return if (pos == dataList.size - 1 && dataList[pos].title == defaultTitle)
                PagerAdapter.POSITION_NONE
            else
                super.getItemPosition(obj)
        }

        /**
         * Reuses a cached panel or builds one from the preset. When the page is the pager's
         * current item it also becomes currentPanel and currentData, and the menu is rebuilt.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            var panel: NotifPanel? = panelsByPage[position]
            if (panel == null) {
                panel = createPanel(dataList[position])
                panelsByPage[position] = panel
            }
            // The tag is read back by getItemPosition.
            panel.root!!.tag = position
            container.addView(panel.root, 0)
            if (contentPager.currentItem == position) {
                currentPanel = panel
                currentData = dataList[position]
                invalidateOptionsMenu()
            }
            return panel.root!!
        }

        /**
         * Dropping the cache entry makes the next instantiateItem rebuild the page from dataList.
         */
        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
            panelsByPage.remove(position)
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view === `object`
        }
    }

    /**
     * TF_* match fonts spinner positions and TEXT_MODE_* match text kind spinner positions, since
     * handlers store spinner positions in these fields. The color tokens go to and come back from
     * ColorPickerDialog.
     */
    companion object {
        private const val TF_DEFAULT = 0
        private const val TF_SANS = 1
        private const val TF_SERIF = 2
        private const val TF_MONO = 3

        private const val BACKGROUND = 0
        private const val ICONS = 1
        private const val COVER = 3
        private const val TEXT_0 = 4

        private const val TEXT_MODE_TITLE = 0
        private const val TEXT_MODE_ARTIST = 1
        private const val TEXT_MODE_ADDITIONAL = 2
        private const val TEXT_MODE_COUNT = 3

        /**
         * Title of the one unsaved preset; canEditDirectly, addDataPage, getItemPosition and the
         * menu compare titles against it.
         */
        val defaultTitle = "Unsaved"
        private const val TAG_COLOR_PICKER = "ColorPickerDialog"
        private const val TAG_NEW_PLAYLIST = "NewPlaylistDialog"

        /**
         * Size spinner position 3 stands for the base size, each step away adds or removes one sp.
         */
        fun calcTextSize(sizeIndex: Int, baseSize: Int): Int {
            // Example: with base 17, index 0 gives 14 and index 6 gives 20.
            return baseSize + (sizeIndex - 3)
        }

        /**
         * mode is a line spinner position and a null result hides the line, which mode 0 and
         * unknown modes give. total and position are used only by modes 11 and 12.
         */
        fun formatAudioText(mode: Int, audio: AbsAudio, total: Int, position: Int): String? {
            return when (mode) {
                1 -> audio.title
                2 -> artistOrUnknown(audio.artist)
                3 -> SystemUtils.formatSeconds(audio.totalTime)
                4 -> {
                        val bitrate = audio.bitrate
                        // A bitrate of 0 gives null, so the line is hidden.
                        if (bitrate != 0)
                            bitrate.toString() + " kbps"
                        else
                            null
                    }
                5 -> albumOrUnknown(audio.album)
                6 -> genreOrUnknown(audio.genre)
                7 -> audio.fileName
                8 -> audio.fileTitle
                9 -> {
                        val album = audio.album
                        // With no album only the artist is shown, and no dangling separator.
                        if (album == null || album.isEmpty())
                            artistOrUnknown(audio.artist)
                        else
                            artistOrUnknown(audio.artist) + " - " + album
                    }
                10 -> artistOrUnknown(audio.artist) + " - " + audio.title
                // Position is zero-based: 50 of 100 reads "51/100".
                11 -> "${position + 1}/$total"
                12 -> "${position + 1}. ${audio.title}"
                else -> null
            }
        }
    }

}
