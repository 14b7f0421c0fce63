/*
 * A full-screen, transparent dialog fragment that draws tutorial hints over a half-transparent
 * black RelativeLayout, one step at a time. newInstance packs the mode, starting step and one-step
 * flag into the arguments Bundle. onViewCreated reads them back and calls setStep. setStep removes
 * every view recorded in curViews, then either dismisses or calls the builder for the mode and
 * step. Next buttons advance the step, and the close, ask-later and disable buttons dismiss.
 * Several steps post events on the default EventBus before drawing, and every dismissal posts
 * ".SHOW_CASE_FINISHED".
 */
package io.landaria.player.Activities

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import io.dropp.player.R
import io.landaria.player.AbsMainActivity
import io.landaria.player.App
import io.landaria.player.Datas.args.ArgsBuilder
import io.landaria.player.MainActivity
import io.landaria.player.Utils.ColorUtils
import io.landaria.player.Utils.ThemeUtils
import io.landaria.player.Utils.ViewUtils
import io.landaria.player.Views.CircleCaseView
import org.greenrobot.eventbus.EventBus

class ShowCaseDialog : DialogFragment() , View.OnClickListener {

    /**
     * Posts a ".FAKE_PROGRESS" event on the default EventBus; only list step 1 calls it.
     */
    private fun postFakeProgress() {
        EventBus.getDefault().post(ArgsBuilder(".FAKE_PROGRESS"))
    }

    /**
     * Posts a ".FAKE_TRACKS" event; only list step 2 calls it.
     */
    private fun postFakeTracks() {
        EventBus.getDefault().post(ArgsBuilder(".FAKE_TRACKS"))
    }

    /**
     * Index of the current step. onViewCreated loads it from arguments, onClick increments it, and
     * onSaveInstanceState writes it back.
     */
    private var step = 0

    /**
     * Views belonging to the current step. setStep removes each one from rootLayout and clears the
     * list, so a view is removed on the next step only if it is recorded here.
     */
    private val curViews: MutableList<View> by lazy {
        arrayListOf<View>()
    }

    /**
     * Used by ListDrag and by step 4 of StartUpListAndDrag. Because rootLayout is passed as parent
     * without attaching, the hint gets layout params from its XML, which addStepView then reuses.
     */
    private fun showPlaylistStep() {
        val inflater = LayoutInflater.from(activity)
        val caseCalendarView = inflater.inflate(R.layout.case_playlist_dialog, rootLayout, false)

        // This step has no following step, so next is hidden and close is centered.
        setupButtons(caseCalendarView, false)

        addStepView(caseCalendarView, caseCalendarView.layoutParams)

        // The 100dp circle is added after the hint, so it draws on top. It is pinned to the right
        // edge, 32dp above the top and 34dp in from the right.
        val caseCircle = CircleCaseView(activity)
        val circleSize = ThemeUtils.dpToPx(100)
        val caseCircleLayoutParams = RelativeLayout.LayoutParams(circleSize, circleSize)
        caseCircleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        caseCircleLayoutParams.topMargin = -ThemeUtils.dpToPx(32)
        caseCircleLayoutParams.rightMargin = ThemeUtils.dpToPx(34)

        addStepView(caseCircle, caseCircleLayoutParams)
    }

    /**
     * Inflates the bands hint straight into rootLayout, then adds a presets tooltip. On tablets or
     * in landscape the right-hand layout sits 90dp plus the tablet action bar width from the right
     * edge. In portrait on a phone the left-hand layout uses fixed 7dp and 40dp margins.
     */
    private fun showEqualizerBandsStep() {
        val inflater = LayoutInflater.from(activity)
        val leftStyled = ThemeUtils.isTablet()
        val end = ThemeUtils.isLandscape()

        inflater.inflate(R.layout.case_equalizer_bands, rootLayout, true)

        val viewLayoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        viewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        val view: View
        var paddingLeft = 0
        if (leftStyled || end) {
            view = inflater.inflate(R.layout.case_presets_right, rootLayout, false)
            viewLayoutParams.topMargin = if (end) ThemeUtils.dpToPx(8) else ThemeUtils.dpToPx(4)
            viewLayoutParams.rightMargin = ThemeUtils.dpToPx(90) + resources.getDimensionPixelSize(R.dimen.action_bar_view_tablet_width)
            // Only a tablet in landscape gets left padding, equal to the sliding menu width.
            if (end && leftStyled) {
                paddingLeft = resources.getDimensionPixelSize(R.dimen.slidingmenu_width)
            }
        } else {
            view = inflater.inflate(R.layout.case_presets_left, rootLayout, false)
            viewLayoutParams.topMargin = ThemeUtils.dpToPx(7)
            viewLayoutParams.rightMargin = ThemeUtils.dpToPx(40)
        }

        // Pads the equalizer content by the theme action bar height at the top and
        // equalizer_tab_height at the bottom. setupButtons then searches the whole root for the
        // buttons.
        rootLayout.findViewById<View>(R.id.caseEqualizerContent).setPadding(paddingLeft, getThemeDimension(android.R.attr.actionBarSize), 0, resources.getDimensionPixelSize(R.dimen.equalizer_tab_height))
        setupButtons(rootLayout, false)

        addStepView(view, viewLayoutParams)
    }

    /**
     * Width is 360dp on tablets and 300dp otherwise, clamped to the screen, and the hint is
     * centered. On tablets the button row is hidden and the divider dropped, so no close listener
     * is set here.
     */
    private fun showEffect1Step() {
        val inflater = LayoutInflater.from(activity)
        val layout = inflater.inflate(R.layout.case_efffirst, null, false) as LinearLayout
        val leftStyled = ThemeUtils.isTablet()


        val params = RelativeLayout.LayoutParams(clampWidth(ThemeUtils.dpToPx(if (leftStyled) 360 else 300)), ViewGroup.LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.CENTER_HORIZONTAL)
        params.addRule(RelativeLayout.CENTER_VERTICAL)

        if (leftStyled) {
            layout.findViewById<View>(R.id.linearCaseButtons).visibility = View.GONE
            layout.dividerDrawable = null
        } else {
            setupButtons(layout, false)
        }

        addStepView(layout, params)
    }

    /**
     * Same sizing and tablet handling as showEffect1Step, using the second effect layout.
     */
    private fun showEffect2Step() {
        val inflater = LayoutInflater.from(activity)
        val layout = inflater.inflate(R.layout.case_effsecond, null, false) as LinearLayout
        val leftStyled = ThemeUtils.isTablet()


        val params = RelativeLayout.LayoutParams(clampWidth(ThemeUtils.dpToPx(if (leftStyled) 360 else 300)), ViewGroup.LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.CENTER_HORIZONTAL)
        params.addRule(RelativeLayout.CENTER_VERTICAL)

        if (leftStyled) {
            layout.findViewById<View>(R.id.linearCaseButtons).visibility = View.GONE
            layout.dividerDrawable = null
        } else {
            setupButtons(layout, false)
        }

        addStepView(layout, params)
    }

    /**
     * Centered hint, 340dp wide and clamped to the screen. Ask later, close and disable all route
     * to onClick; the first and last save a preference before dismissing. setupButtons is not
     * called, so close keeps its layout gravity.
     */
    private fun showLockscreenStep() {
        val inflater = LayoutInflater.from(activity)
        val layout = inflater.inflate(R.layout.case_lockscreen, null, false) as LinearLayout

        val params = RelativeLayout.LayoutParams(clampWidth(ThemeUtils.dpToPx(340)), ViewGroup.LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.CENTER_HORIZONTAL)
        params.addRule(RelativeLayout.CENTER_VERTICAL)

        val askLaterTextView = layout.findViewById<View>(R.id.textAskLater)
        val closeTextView = layout.findViewById<View>(R.id.textClose)
        val disableTextView = layout.findViewById<View>(R.id.textDisable)

        askLaterTextView.setOnClickListener(this)
        closeTextView.setOnClickListener(this)
        disableTextView.setOnClickListener(this)

        addStepView(layout, params)
    }

    private fun showPlaybackStep() {
        val inflater = LayoutInflater.from(activity)
        val caseCalendarView = inflater.inflate(R.layout.case_playback_dialog_jfrost, null, false)

        // Fills the root, so the layout's own rules position each hint.
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        // Small tablet screens have no room for the cache and context hints
        if (ThemeUtils.isTablet()
                && ThemeUtils.getScreenHeight(activity!!.windowManager) < ThemeUtils.dpToPx(360)) {
            val viewCache = caseCalendarView.findViewById<View>(R.id.caseCache)
            viewCache.visibility = View.GONE
            val viewContext = caseCalendarView.findViewById<View>(R.id.caseContext)
            viewContext.visibility = View.GONE
        }

        setupButtons(caseCalendarView, false)

        addStepView(caseCalendarView, params)
    }

    private fun showQueueStep() {
        val inflater = LayoutInflater.from(activity)
        // With attachToRoot true, inflate returns rootLayout itself, so setupButtons searches the
        // whole root tree.
        val caseCalendarView = inflater.inflate(R.layout.case_queue, rootLayout, true) as ViewGroup

        curViews.add(caseCalendarView)

        setupButtons(caseCalendarView, false)
    }


    /**
     * setStep dismisses once the step reaches stepCount. StartUpList runs list steps 0–3,
     * StartUpListAndDrag runs those plus the playlist step at 4, and every other mode has one
     * step. Modes travel as ordinals in arguments, so reordering constants changes how saved
     * bundles resolve.
     */
    enum class ShowCaseMode(private val stepCount: Int) {
        StartUpList(4),
        ListDrag(1),
        StartUpListAndDrag(5),
        Playback(1),
        EqualizerBands(1),
        EqualizerEff1(1),
        EqualizerEff2(1),
        Lockscreen(1),
        Queue(1);

        fun getStepCount(): Int = stepCount
    }

    /**
     * Builds list steps 0–3; any other step dismisses. Steps 1–3 add a marker (a circle or a hand
     * image) first and the hint second, so the hint draws over the marker. showElse only matters
     * on step 3.
     */
    private fun showListStep(step: Int, showElse: Boolean) {
        val inflater = LayoutInflater.from(activity)

        val caseCalendarView: View
        val layoutParams: RelativeLayout.LayoutParams
        val caseCircle: View
        val caseCircleLayoutParams: RelativeLayout.LayoutParams
        when (step) {
            0 -> {
                // The first step is attached straight to the root layout
                caseCalendarView = inflater.inflate(R.layout.case_list_first_dialog, rootLayout, true)

                // The menu hint is shown only on phones in portrait.
                val showThenRemoveButton = !ThemeUtils.isTablet() && !ThemeUtils.isLandscape()
                val caseMenu = caseCalendarView.findViewById<View>(R.id.caseMenu)

                caseMenu.visibility = if (showThenRemoveButton) View.VISIBLE else View.GONE

                val caseProgress = caseCalendarView.findViewById<View>(R.id.caseProgress)

                (activity as? MainActivity)?.let {
                    if (it.additionalMargin != 0) {
                        with(ViewUtils) { caseProgress.addPaddingTop(it.additionalMargin) }
                    }
                }

                curViews += caseMenu
                curViews += caseProgress

                // Next is offered here unless the dialog was opened as a single step.
                setupButtons(caseCalendarView, !oneStep)

                return
            }
            1 -> {
                // The hint is 220dp wide, right-aligned, 10dp below the action bar. Its circle is
                // pushed partly off-screen by negative top and right margins.
                postFakeProgress()

                caseCalendarView = inflater.inflate(R.layout.case_list_second_dialog, rootLayout, false)

                layoutParams = RelativeLayout.LayoutParams(ThemeUtils.dpToPx(220), ViewGroup.LayoutParams.WRAP_CONTENT)
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                layoutParams.topMargin = getThemeDimension(android.R.attr.actionBarSize) + ThemeUtils.dpToPx(10)
                layoutParams.rightMargin = ThemeUtils.dpToPx(6)

                caseCircle = CircleCaseView(activity)
                val circleSize = ThemeUtils.dpToPx(100)
                caseCircleLayoutParams = RelativeLayout.LayoutParams(circleSize, circleSize)
                caseCircleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                caseCircleLayoutParams.topMargin = -ThemeUtils.dpToPx(34)
                caseCircleLayoutParams.rightMargin = -ThemeUtils.dpToPx(26)
            }
            2 -> {
                postFakeTracks()

                caseCalendarView = inflater.inflate(R.layout.case_list_third_dialog, rootLayout, false)
                layoutParams = RelativeLayout.LayoutParams(ThemeUtils.dpToPx(270), ViewGroup.LayoutParams.WRAP_CONTENT)
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                // Top is action bar + 60dp + list banner height, with the banner counted as 0 when
                // there is no adController. For example, 56dp + 60dp + 50dp gives 166dp. The 80dp
                // circle sits 50dp below that.
                layoutParams.topMargin = getThemeDimension(android.R.attr.actionBarSize) + ThemeUtils.dpToPx(60) + ((activity as MainActivity).adController?.getListBannerHeight() ?: 0)
                layoutParams.rightMargin = ThemeUtils.dpToPx(44)

                caseCircle = CircleCaseView(activity)
                val size = ThemeUtils.dpToPx(80)
                caseCircleLayoutParams = RelativeLayout.LayoutParams(size, size)
                caseCircleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                caseCircleLayoutParams.topMargin = layoutParams.topMargin + ThemeUtils.dpToPx(50)
                caseCircleLayoutParams.rightMargin = -ThemeUtils.dpToPx(11)
            }
            3 -> {
                // Posts ".FAKE_AMODE" with showElseHide true before drawing.
                postShowAmode(true)

                caseCalendarView = inflater.inflate(R.layout.case_list_fourth_dialog, rootLayout, false)
                layoutParams = RelativeLayout.LayoutParams(ThemeUtils.dpToPx(280), ViewGroup.LayoutParams.WRAP_CONTENT)
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                // This base top, with the banner included, also positions the hand image.
                val topMargin = getThemeDimension(android.R.attr.actionBarSize) + ThemeUtils.dpToPx(94) + ((activity as MainActivity).adController?.getListBannerHeight() ?: 0)

                val leftStyled = ThemeUtils.isTablet()
                // On tablets the hint starts 46dp above the base, and on phones 62dp below it. For
                // example, with a 56dp bar and no banner the base is 150dp, so a phone gets 212dp
                // and a tablet 104dp.
                layoutParams.topMargin = (if (leftStyled) -ThemeUtils.dpToPx(46) else ThemeUtils.dpToPx(62)) + topMargin
                layoutParams.rightMargin = if (leftStyled) ThemeUtils.dpToPx(120) else ThemeUtils.dpToPx(40)

                val view = ImageView(activity)
                view.setImageResource(R.drawable.tooltip_hand)
                caseCircle = view

                caseCircleLayoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                caseCircleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                caseCircleLayoutParams.topMargin = topMargin
                caseCircleLayoutParams.rightMargin = ThemeUtils.dpToPx(40)
            }
            else -> {
                // Steps past 3 end the tutorial.
                dismissAllowingStateLoss()
                return
            }
        }

        // Next is hidden in one-step mode. On step 3 it shows only when showElse is true: goToStep
        // passes true because the playlist step follows, while StartUpList passes false because
        // step 3 is its last.
        setupButtons(caseCalendarView, !oneStep && (
                step != 3 || showElse))
        addStepView(caseCircle, caseCircleLayoutParams)
        addStepView(caseCalendarView, layoutParams)
    }

    /**
     * Set in onCreateView; every step view is attached here.
     */
    private lateinit var rootLayout: RelativeLayout

    /**
     * Records the view before attaching it, so the next setStep removes it.
     */
    private fun addStepView(view: View, layoutParams: android.view.ViewGroup.LayoutParams) {
        curViews += view
        rootLayout.addView(view, layoutParams)
    }

    // Without a "next" button the close button takes the whole row, centered
    private fun setupButtons(view: View, showNext: Boolean) {
        // textNext is looked up as nullable, so layouts without it are accepted. If showNext is
        // false it is hidden rather than wired.
        val textNext: View? = view.findViewById(R.id.textNext)
        textNext?.let {
            if (showNext) {
                it.setOnClickListener(this)
            } else {
                it.visibility = View.GONE
            }
        }
        // When there is no next button, close is centered with its left and right padding zeroed;
        // its top and bottom padding are kept.
        val textClose = view.findViewById<View>(R.id.textClose) as TextView
        textClose?.let {
            it.setOnClickListener(this)
            if (!showNext) {
                it.gravity = Gravity.CENTER
                it.setPadding(0, it.paddingTop, 0, it.paddingBottom)
            }
        }
    }

    /**
     * Resolves a theme attribute such as actionBarSize to pixels, defaulting to 0 if it is unset.
     * The TypedArray is recycled after reading.
     */
    private fun getThemeDimension(res: Int): Int {
        val attrs = intArrayOf(res)
        val ta = activity!!.obtainStyledAttributes(attrs)
        val dimension = ta.getDimensionPixelSize(0, 0)
        ta.recycle()
        return dimension
    }

    /**
     * Returns min(width, screen width − 20dp). For example, on a 320dp-wide screen a 340dp request
     * becomes 300dp.
     */
    private fun clampWidth(width: Int): Int {
        return Math.min(width, ThemeUtils.getScreenWidth(activity!!.windowManager) - ThemeUtils.dpToPx(20))
    }

    /**
     * Resolved from the ordinal in arguments in onViewCreated.
     */
    private lateinit var mode: ShowCaseMode

    /**
     * Step mapping for StartUpListAndDrag. Steps 0–3 are list steps that keep next on step 3. Step
     * 4 posts ".FAKE_AMODE" with false, then shows the playlist hint.
     */
    private fun goToStep(step: Int) {
        when {
            step < 4 -> showListStep(step, true)
            step == 4 -> {
                postShowAmode(false)
                showPlaylistStep()
            }
            else -> throw IllegalStateException()
        }
    }

    private fun postShowAmode(showElse: Boolean) {
        EventBus.getDefault().post(ArgsBuilder(".FAKE_AMODE").apply {
            withBoolean("showElseHide", showElse)
        })
    }

    /**
     * Read from arguments; true hides next in the list steps.
     */
    private var oneStep = false

    /**
     * Always clears the previous step first. Reaching the mode's step count dismisses; for
     * example, pressing next on StartUpList step 3 gives step 4, which equals 4, so the dialog
     * dismisses. A step beyond the count throws.
     */
    private fun setStep(step: Int) {
        this.step = step
        for (curView in curViews) {
            rootLayout.removeView(curView)
        }
        curViews.clear()
        if (step == mode.getStepCount()) {
            dismissAllowingStateLoss()
        } else {
            if (step > mode.getStepCount()) throw IllegalStateException()
            when (mode) {
                ShowCaseMode.StartUpList -> showListStep(step, false)
                ShowCaseMode.StartUpListAndDrag -> goToStep(step)
                ShowCaseMode.ListDrag -> showPlaylistStep()
                ShowCaseMode.Playback -> showPlaybackStep()
                ShowCaseMode.EqualizerBands -> showEqualizerBandsStep()
                ShowCaseMode.EqualizerEff1 -> showEffect1Step()
                ShowCaseMode.EqualizerEff2 -> showEffect2Step()
                ShowCaseMode.Lockscreen -> showLockscreenStep()
                ShowCaseMode.Queue -> showQueueStep()
                else -> throw IllegalArgumentException()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // 127.5F.toInt() is 127, so the overlay is roughly half-opaque black. Top padding of the
        // status bar height is added only on API above 19 when the status bar is transparent.
        val view = inflater.inflate(R.layout.activity_show_case, container, false)
        rootLayout = view.findViewById<View>(R.id.relativeLayout) as RelativeLayout
        rootLayout.setBackgroundColor(ColorUtils.withAlpha(Color.BLACK, 127.5F.toInt()))
        val activity = activity as? AbsMainActivity
        activity?.let {
            if (it.isStatusBarTransparent && Build.VERSION.SDK_INT > 19) {
                with(ViewUtils) { rootLayout.setPadding(top = it.statusBarHeight) }
            }
        }
        return view
    }

    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        super.onViewCreated(v, savedInstanceState)
        // Arguments are required; newInstance always sets them.
        val args: Bundle = arguments!!
        mode = ShowCaseMode.values()[args.getInt(modeKey)]
        oneStep = args.getBoolean(oneStepKey, false)
        step = args.getInt(extraStepKey)
        setStep(step)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Writing the step into arguments lets a recreated fragment resume at the current step
        // instead of the initial one.
        val args: Bundle = arguments!!
        args.putInt(extraStepKey, step)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The dialog is not cancelable by outside touches and has no dim, background or title.
        // requestFeature runs here, before any content is set. The fullscreen flag uses the same
        // condition as the padding in onCreateView.
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setCanceledOnTouchOutside(false)
        val window = dialog.window!!
        window.setDimAmount(0f)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.requestFeature(Window.FEATURE_NO_TITLE)
        val activity = activity as? AbsMainActivity
        activity?.let {
            if (it.isStatusBarTransparent && Build.VERSION.SDK_INT > 19) {
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            }
        }
        return dialog
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.imageNext, R.id.textNext -> {
                step++
                setStep(step)
            }
            R.id.imageClose, R.id.textClose -> {
                dismissAllowingStateLoss()
            }
            R.id.textAskLater -> {
                // The ask-later flag is stored under the key defined by LockScreenActivity.
                App.preferences.edit().putBoolean(LockScreenActivity.askLaterKey, true).apply()
                dismissAllowingStateLoss()
            }
            R.id.textDisable -> {
                // Turns off the "lockscreen" preference, then dismisses.
                App.preferences.edit().putBoolean("lockscreen", false).apply()
                dismissAllowingStateLoss()
            }
        }
    }

    /**
     * Every dismissal path reaches here, including the final step and all close buttons, so
     * ".SHOW_CASE_FINISHED" is posted each time.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        EventBus.getDefault().post(ArgsBuilder(".SHOW_CASE_FINISHED"))
    }

    override fun onStart() {
        super.onStart()

        // Stretches the dialog window to match the parent in both directions so the overlay covers
        // the screen. It is skipped when there is no dialog.
        val dialog = dialog
        if (dialog != null) {
            val window = dialog.window

            val params = window!!.attributes
            params.height = WindowManager.LayoutParams.MATCH_PARENT
            params.width = WindowManager.LayoutParams.MATCH_PARENT
            window.attributes = params
        }
    }

    companion object {
        val modeKey = "mode"
        val oneStepKey = "one_step"
        val extraStepKey = "extra_step"

        /**
         * Stores the starting step, the mode as its ordinal, and the one-step flag under the
         * companion keys that onViewCreated reads.
         */
        fun newInstance(step: Int, mode: ShowCaseMode, one: Boolean): ShowCaseDialog {
            val dialog = ShowCaseDialog()
            val args = Bundle()
            args.putInt(extraStepKey, step)
            args.putInt(modeKey, mode.ordinal)
            args.putBoolean(oneStepKey, one)
            dialog.arguments = args
            return dialog
        }
    }
}
