/*
 * Runs a full equalizer screen: one seek bar per engine band is built at runtime, alongside preamp
 * and balance bars, a toggle button and two circular effect controls, and all of them are mirrored
 * in a chart. A user change reaches PlayingService.audioEngine while the drag is still going on.
 * It is written to App.preferences when the gesture ends, and the action-bar preset title then
 * switches to the unsaved label. Presets travel the other way: PresetsDialog hands a PresetData to
 * writePreset, which updates the views, the engine toggles and the preferences together, while
 * applyEnabled repaints every control either from preferences or as a flat, disabled state. The
 * lateinit view fields are assigned in initView, and reading any of them earlier throws
 * UninitializedPropertyAccessException.
 */
package io.dropp.player.fragments

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.ColorFilter
import android.graphics.Point
import android.graphics.PointF
import android.graphics.drawable.LayerDrawable
import android.media.audiofx.AudioEffect
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.core.content.ContextCompat
import io.dropp.player.R
import io.reactivex.Observable
import io.landaria.player.AbsMainActivity
import io.landaria.player.Activities.ShowCaseDialog
import io.landaria.player.App
import io.landaria.player.Datas.PresetData
import io.landaria.player.Dialogs.NewPlaylistDialog
import io.landaria.player.Dialogs.PresetsDialog
import io.landaria.player.Fragments.SearchResultFragment
import io.landaria.player.Fragments.equalizer.AbsEqFragment
import io.landaria.player.Fragments.equalizer.EqPresetsFragment
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Helpers.PresetsDatabase
import io.landaria.player.Helpers.MultiViewPressHandler
import io.landaria.player.Helpers.TouchConsumer
import io.landaria.player.Helpers.audio.AudioEngine
import io.landaria.player.Services.PlayingService
import io.landaria.player.Utils.ThemeUtils
import io.landaria.player.Utils.ToastUtils
import io.landaria.player.Utils.ViewUtils.setPadding
import io.landaria.player.Views.ChartView
import io.landaria.player.Views.Compound.CompoundCircleEqualizer
import java.util.ArrayList
import java.util.Arrays
import java.util.concurrent.Callable

/**
 * The band bars report to this fragment directly, the preamp and balance bars report through
 * seekListener, clicks on the preset title, reset and button13 arrive in onClick, and the two
 * circle controls report through CircleEqualizerListener.
 */
class EqualizerAllFragment : AbsEqFragment(), SeekBar.OnSeekBarChangeListener, View.OnClickListener,
        AbsMainActivity.ColorFilterCallback, NewPlaylistDialog.PlaylistCallback, PresetsDialog.PresetsListener,
        CompoundCircleEqualizer.CircleEqualizerListener {
    /**
     * Runs when a circle gesture ends: it stores the value under the control's tag, then drops the
     * title to unsaved; the engine was already updated during the drag by onProgressChanged2.
     */
    override fun onProgressCommitted(equalizer: CompoundCircleEqualizer, progress: Float) {
        EqPresetsFragment.saveBandFloat(progress, equalizer.tagInt)
        updateUnsavedState()
    }

    /**
     * Handles the live circle value. Zero switches the control off and still passes the value on.
     * A nonzero value on an unselected control switches it on with that value. On a selected
     * control only the engine parameter changes, and only for tags 16 and 17; no preference is
     * written until onProgressCommitted.
     */
    override fun onProgressChanged2(equalizer: CompoundCircleEqualizer, progress: Float) {
        if (isZero(progress)) {
            applyCircleEqualizer(equalizer, false, progress)
        } else {
            if (equalizer.isButtonSelected) {
                when (equalizer.tagInt) {
                    16 -> PlayingService.audioEngine.setParam(16, progress)
                    17 -> PlayingService.audioEngine.setParam(17, progress)
                }
            } else {
                applyCircleEqualizer(equalizer, true, progress)
            }
        }
    }

    // freq comes in millihertz
    fun formatFreq(freq: Float): String {
        AppLogger.debug("eq: get text freq, $freq")
        // Worked cases: 60000 gives 60 Hz and prints "60 Hz"; 3600000 gives 3600 Hz and prints
        // "3.6 kHz"; 14000000 gives 14000 Hz and prints "14 kHz".
        val hz = freq / 1000f
        if (hz >= 1000f) {
            // Below 10 kHz the label keeps one decimal and from 10 kHz up it keeps none, so labels
            // stay short.
            val digits = if (hz >= 10000f) 0 else 1
            // String.format uses the default locale, so the decimal separator follows the device
            // language.
            return String.format("%." + digits + "f kHz", hz / 1000f)
        }
        return String.format("%.0f Hz", hz)
    }

    /**
     * A tap on the circle's button flips its selection; -1f tells applyCircleEqualizer to reuse
     * the stored value when switching on.
     */
    override fun onActivate(equalizer: CompoundCircleEqualizer) = applyCircleEqualizer(equalizer, !equalizer.isButtonSelected, -1f)

    companion object {
        // Band progress goes through audioEngine.getGain to a dB figure rounded to a whole number,
        // so a gain of 3.4 prints as "3 db".
        private fun getGainLabel(seek: Int): String {
            val gain = PlayingService.audioEngine.getGain(seek, true)
            return when (gain) {
                15f -> "15 db"
                -15f -> "-15 db"
                else -> String.format("%.0f db", gain)
            }
        }
    }

    /**
     * Set in onCreate and again by applyEnabled; it gates onClick through isEnabledOnStart,
     * decides which menu toggle is added, and blocks the system-equalizer action while true.
     */
    private var eqEnabled: Boolean = false
    /**
     * Theme flags read in onViewCreated. isWithMainColored lets applyColorFilter recolor the chart
     * with the accent color, and isWithSecondaryColored is passed on to ChartView.setColors.
     */
    private var isWithSecondaryColored: Boolean = false
    private var isWithMainColored: Boolean = false

    /**
     * presetName holds the title currently shown; updateUnsavedState compares it with the unsaved
     * string so preferences are not rewritten on every change.
     */
    lateinit var presetTitleView: TextView
    lateinit var presetName: String
    lateinit var button13: View

    lateinit var preampSeekBar: SeekBar
    lateinit var balanceSeekBar: SeekBar
    lateinit var equalizer16: CompoundCircleEqualizer
    lateinit var equalizer17: CompoundCircleEqualizer

    /**
     * These three lists run in parallel and are indexed by band: entry i of each belongs to the
     * row whose seek bar tag is i.
     */
    lateinit var bandSeekBars: MutableList<SeekBar>
    lateinit var bandDbLabels: MutableList<TextView>
    lateinit var bandFreqLabels: MutableList<TextView>

    lateinit var chartView: ChartView

    /**
     * Color changes can arrive from the activity after the view is gone; returning while
     * isNotAttached keeps applyColorFilter away from views that no longer exist.
     */
    override fun onColorFilterChanged(colorFilter: ColorFilter) {
        if (isNotAttached) {
            return
        }
        applyColorFilter(colorFilter)
    }

    /**
     * Each group is recolored only when its base-class flag asks for it. The circles go first,
     * then preamp, balance and every band bar (the thumb only with thumbColored, the progress
     * layer always), then the chart, which takes the activity's accent color rather than the
     * filter.
     */
    override fun applyColorFilter(colorFilter: ColorFilter?) {
        if (circleProgressColored) {
            equalizer16.setColorFilter(colorFilter)
            equalizer17.setColorFilter(colorFilter)
        }
        if (seeksProgressColored) {
            AbsEqFragment.setProgressColorFilter(preampSeekBar, colorFilter, thumbColored)
            AbsEqFragment.setProgressColorFilter(balanceSeekBar, colorFilter, thumbColored)

            bandSeekBars.forEachIndexed { index, seekBar ->
                if (thumbColored) {
                    val seekThumb = AbsEqFragment.getThumb(seekBar)
                    seekThumb?.colorFilter = colorFilter
                }
                // Band bars are recolored by looking up the progress layer of their LayerDrawable;
                // if that layer is missing the lookup yields null and the bar is left as it is.
                val progress = (seekBar.progressDrawable as LayerDrawable?)?.findDrawableByLayerId(android.R.id.progress)
                progress?.colorFilter = colorFilter
            }
        }
        if (isWithMainColored) {
            chartView.setColors(AbsMainActivity.accentColor(), AbsMainActivity.accentColor(), isWithSecondaryColored)
        }
    }

    /**
     * Collects every input control, band bars first, then preamp, balance and both circles; a new
     * list is built on each read.
     */
    override val slidingViews: List<View> get() {
        val bridges = ArrayList<View>(bandSeekBars.size + 1)
        bridges.addAll(bandSeekBars)
        bridges.add(preampSeekBar)
        bridges.add(balanceSeekBar)
        bridges.add(equalizer17)

        bridges.add(equalizer16)
        return bridges
    }

    /**
     * Returns eqEnabled on every read, so onClick sees changes made later by applyEnabled.
     */
    override val isEnabledOnStart: Boolean get() = eqEnabled
    override val showCaseMode: ShowCaseDialog.ShowCaseMode? get() = null

    /**
     * Shared by the preamp and balance bars. Only user drags reach the engine, so progress that
     * applyEnabled or applyPresetToViews sets from code does not echo back.
     */
    private val seekListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            if (fromUser) {
                when (seekBar.id) {
                    // The preamp bar drives engine parameter 18 with its raw progress.
                    R.id.seekEqual12 -> PlayingService.audioEngine.setParam(18, progress.toFloat())
                    R.id.seekEqual15 -> {
                        PlayingService.audioEngine.setParam(4, progress.toFloat())
                        // Halved to fit the chart's 0..100 axis set in updateChart: the default
                        // balance of 100 puts the level at 50, the same height as a flat band.
                        chartView.setLevel(progress.toFloat() / 2f)
                    }
                }
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {}

        // Hands the finished drag to the fragment's own onStopTrackingTouch, so these bars are
        // stored and mark the preset unsaved on the same path as the band bars.
        override fun onStopTrackingTouch(seekBar: SeekBar) {
            this@EqualizerAllFragment.onStopTrackingTouch(seekBar)
        }

    }

    /**
     * True when the display is taller than 540 dp, compared in pixels through ThemeUtils.dpToPx;
     * activity!! throws if the fragment is detached.
     */
    private fun isLargeScreen(): Boolean {
        val wm = activity!!.windowManager.defaultDisplay
        val size = Point()
        wm.getSize(size)
        return size.y > ThemeUtils.dpToPx(540)
    }

    /**
     * Returns everything to flat. Every band is stored as 50, the same midpoint applyEnabled uses
     * when disabled. The engine bands are reset, parameters 18 and 13 are switched off, and
     * parameter 4 goes back to 100.
     */
    private fun resetEqualizer() {
        bandSeekBars.indices.forEach {
            EqPresetsFragment.saveBandInt(50, it)
        }
        PlayingService.audioEngine.resetBands()
        PlayingService.audioEngine.setParamEnabled(18, false)
        PlayingService.audioEngine.setParamEnabled(13, false)
        PlayingService.audioEngine.setParam(4, 100f)
        // One editor writes all stored defaults together; preamp 0 and balance 100 match the
        // fallbacks that applyEnabled reads with.
        App.preferences.edit().putInt("equal12", 0).putInt("equal15", 100).putFloat("equalF16", 0f).putFloat("equalF17", 0f).putBoolean("btn13", false).putBoolean("btnPro", false).apply()

        // Passing 0f turns both circles off, sends 0 to the engine and writes btn17 and btn16 as
        // false.
        applyCircleEqualizer(equalizer17, false, 0f)
        applyCircleEqualizer(equalizer16, false, 0f)

        // Only the views are repainted here, because applyPresetToViews writes neither preferences
        // nor the engine, and both were set above.
        applyPresetToViews(PresetData(IntArray(bandSeekBars.size) { 50 }.toList(), 0, false, false, 100, 0f, 0f, 0f, 0f, 0, 0, 0f, 0f, 0f, false, false))

        // Marks the preset unsaved last, after all the state has changed.
        updateUnsavedState()
    }

    /**
     * Band values are always written. Preamp, balance, button 13 and the two circle effects are
     * written only when they differ from the stored value. The caller must apply the editor.
     */
    private fun writePreset(presetData: PresetData, editor: SharedPreferences.Editor) {
        // The preset's band list must not be longer than bandSeekBars, or the indexing throws.
        // Bands go to the bars, labels, chart and editor; no setBandLevel call is made here.
        presetData.bands.forEachIndexed { index, i ->
            bandSeekBars[index].progress = i
            bandDbLabels[index].text = getGainLabel(i)
            chartView.setPoint(index, PointF(index.toFloat(), i.toFloat()))
            editor.putInt("equal" + index, i)
        }
        // Each setting is compared with its stored value, so an unchanged one costs no view
        // update, engine call or write: a preset with effect16 at 0.3 while 0.3 is stored leaves
        // equalizer16 untouched.
        if (presetData.isButton13 != App.preferences.getBoolean("btn13", false)) {
            button13.isSelected = presetData.isButton13
            PlayingService.audioEngine.setParamEnabled(13, presetData.isButton13)
            editor.putBoolean("btn13", presetData.isButton13)
        }
        if (presetData.preamp != App.preferences.getInt("equal12", 0)) {
            preampSeekBar.progress = presetData.preamp
            editor.putInt("equal12", presetData.preamp)
        }
        if (presetData.balance != App.preferences.getInt("equal15", 0)) {
            balanceSeekBar.progress = presetData.balance
            editor.putInt("equal15", presetData.balance)
        }
        if (presetData.effect16 != App.preferences.getFloat("equalF16", 0f)) {
            equalizer16.setProgress(presetData.effect16, false)
            // Selection follows the value: any nonzero effect selects the circle's button, and 0f
            // clears it.
            equalizer16.setButtonSelected(presetData.effect16 != 0f)
            PlayingService.audioEngine.setParam(16, presetData.effect16)
            editor.putFloat("equalF16", presetData.effect16)
        }
        if (presetData.effect17 != App.preferences.getFloat("equalF17", 0f)) {
            equalizer17.setProgress(presetData.effect17, false)
            equalizer17.setButtonSelected(presetData.effect17 != 0f)
            PlayingService.audioEngine.setParam(17, presetData.effect17)
            editor.putFloat("equalF17", presetData.effect17)
        }
    }

    /**
     * Keeps the field, the stored name and position, and the action-bar title in step; position -1
     * stands for the unsaved state.
     */
    private fun savePresetName(name: String, position: Int) {
        presetName = name
        App.preferences.edit().putString("preset_name", presetName).putInt("preset_pos", position).apply()
        presetTitleView.text = presetName
    }

    /**
     * X runs 0..n-1 over the band indices and Y over 0..100 band progress. The level line is the
     * second argument halved; applyEnabled passes the balance, so 100 draws at 50.
     */
    private fun updateChart(values: IntArray, preamp: Int) {
        val points = ArrayList<PointF>()
        values.forEachIndexed { index, i -> points.add(PointF(index.toFloat(), i.toFloat())) }
        chartView.setData(0f, (values.size - 1).toFloat(), 0f, 100f, points, preamp / 2f)
    }

    /**
     * The single switch for a circle control: it selects the button, stores btn16 or btn17, tells
     * the engine, then marks the preset unsaved.
     */
    private fun applyCircleEqualizer(equalizer: CompoundCircleEqualizer, isSelected: Boolean, progress: Float) {
        equalizer.setButtonSelected(isSelected)
        val tag = equalizer.tagInt
        App.preferences.edit().putBoolean("btn" + tag, isSelected).apply()
        // -1f is a marker. Switching on with -1f uses the stored equalF value, so onActivate with
        // 0.4 stored enables the effect at 0.4. Switching off passes the given value through
        // unchanged, -1f included.
        val progress = if (!isSelected || progress != -1f) progress else App.preferences.getFloat("equalF" + tag, 0f)
        // Tags other than 16 and 17 still get their btn preference but no engine call.
        when (tag) {
            16 -> PlayingService.audioEngine.setParamEnabled(16, isSelected, progress)
            17 -> PlayingService.audioEngine.setParamEnabled(17, isSelected, progress)
        }
        updateUnsavedState()
    }

    /**
     * Only runs in portrait on tall screens, and only when the theme supplies a line layout; a
     * resolved id of 0 means it does not.
     */
    private fun addExtraBands(view: View) {
        if (!ThemeUtils.isLandscape() && isLargeScreen()) {
            val id = ThemeUtils.resolveResourceId(R.attr.layout_equalizer_lines, activity!!)
            if (id != 0) {
                val inflater = LayoutInflater.from(activity)
                val linearContent = view.findViewById<View>(R.id.linearContent) as LinearLayout
                var weightExists = false
                // The indices 2, 4, …, 2n+2 step over each line just inserted. With the band rows
                // at children 1..n (see initView), a line follows every band row, and n bands give
                // n+1 lines.
                for (index in 2..bandSeekBars.size * 2 + 2 step 2) {
                    val view = inflater.inflate(id, linearContent, false)
                    val params = view.layoutParams
                    linearContent.addView(view, index, params)
                    if (index == 2) {// только 1 раз
                        weightExists = params is LinearLayout.LayoutParams && params.weight != 0f
                    }
                }
                // When the theme's lines carry a layout weight, the band rows stop stretching
                // (weight 0, wrap_content) so the lines take the spare height.
                if (weightExists) {
                    bandSeekBars.forEach {
                        val parent = it.parent as ViewGroup
                        val params = parent.layoutParams
                        if (params != null && params is LinearLayout.LayoutParams) {
                            params.weight = 0f
                            params.height = LinearLayout.LayoutParams.WRAP_CONTENT
                        }
                    }
                }
            }
        }
    }

    /**
     * Follows the same order as applyCircleEqualizer: view, preference, engine parameter 13, then
     * the unsaved marker.
     */
    private fun setButton13State(isSelected: Boolean) {
        button13.isSelected = isSelected
        App.preferences.edit().putBoolean("btn13", isSelected).apply()
        PlayingService.audioEngine.setParamEnabled(13, isSelected)
        updateUnsavedState()
    }

    override val layoutId = R.layout.equalizer_all

    /**
     * Power saving blocks effects only when both power preferences are on, and in that case
     * eqEnabled starts false whatever the equalizer preference says.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        powerEffects = App.preferences.getBoolean("powersaving", false) && App.preferences.getBoolean("powereffects", true)
        setHasOptionsMenu(true)

        eqEnabled = App.preferences.getBoolean("equalizer", true) && !powerEffects
    }

    /**
     * Puts a clickable preset title into the action bar: tablets give it a fixed width and keep
     * the activity title, while phones give it the full width and hide the title.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val activity = absMainActivity!!

        val isLarge = ThemeUtils.isTablet()

        val view = activity.inflateSafely(R.layout.edit_presets)!!

        val width = if (isLarge)
            resources.getDimensionPixelSize(R.dimen.action_bar_view_tablet_width) else ViewGroup.LayoutParams.MATCH_PARENT
        val layoutParams = ActionBar.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL
        layoutParams.rightMargin = ThemeUtils.dpToPx(10)

        presetTitleView = view!!.findViewById(R.id.textCompoundTitle)
        presetName = App.preferences.getString("preset_name", "Flat")!!
        presetTitleView.text = presetName
        // Clicks land in onClick, which opens PresetsDialog when the view id is
        // R.id.linearPresets.
        view.setOnClickListener(this)
        activity.supportActionBar?.apply {
            setDisplayShowTitleEnabled(isLarge)
            setDisplayShowCustomEnabled(true)
            setCustomView(view, layoutParams)
        }
        activity.addColorFilterCallback(this)
        // After recreation the FragmentManager brings the dialogs back but not their listener
        // references, so both are pointed at this fragment again.
        if (savedInstanceState != null) {
            (fragmentManager!!.findFragmentByTag("PresetsDialog") as PresetsDialog?)?.setListener(this)
            (this.activity!!.supportFragmentManager.findFragmentByTag("NewPlaylistDialog") as NewPlaylistDialog?)?.let {
                it.setCallback(this)
            }
        }
        // The top padding clears the action bar, plus the status bar when the activity draws under
        // a transparent one.
        val actionBarSize = ThemeUtils.resolveDimension(android.R.attr.actionBarSize, activity)
        val actionBarOffset = if (activity.isStatusBarTransparent) activity.statusBarHeight + actionBarSize else actionBarSize
        this.view!!.setPadding(top = actionBarOffset)
    }

    /**
     * Builds the band rows from audioEngine.bandsCount. This must run before anything that reads
     * the lateinit lists or views.
     */
    override fun initView(view: View, savedInstanceState: Bundle?) {
        bandSeekBars = ArrayList()
        bandDbLabels = ArrayList()
        bandFreqLabels = ArrayList()
        // Starts at 1 so the rows follow the container's first child; addExtraBands counts on the
        // rows sitting at 1..n.
        var position = 1
        val container = view.findViewById<ViewGroup>(R.id.linearContent)
        // создаю секбары руками
        (0 until PlayingService.audioEngine.bandsCount).forEach {
            val v = layoutInflater.inflate(R.layout.equalizer_band, container, false)
            val freqView = v.findViewById<TextView>(R.id.textEqualizerFreq)
            bandFreqLabels.add(freqView)
            val sk = v.findViewById<SeekBar>(R.id.seekEqual)
            // The tag holds the band index; onProgressChanged and onStopTrackingTouch read it back
            // through getTagValue to pick the label, the chart point and the stored band.
            sk.tag = it
            bandSeekBars.add(sk)
            bandDbLabels.add(v.findViewById(R.id.textEqualizerDb))
            // State saving is off so that a restore does not overwrite the progress applyEnabled
            // sets from preferences.
            sk.isSaveEnabled = false
            sk.setOnTouchListener(TouchConsumer())
            sk.setOnSeekBarChangeListener(this@EqualizerAllFragment)
            container.addView(v, position++)
        }
        chartView = view.findViewById<View>(R.id.chart_view) as ChartView

        // A local helper for the preamp and balance bars that gives each one the listener and
        // MultiViewPressHandler with its label view.
        fun initView(viewId: Int, textId: Int, callback: SeekBar.OnSeekBarChangeListener?): SeekBar {
            val seekBar = view.findViewById<SeekBar>(viewId)
            seekBar.setOnSeekBarChangeListener(callback)
            seekBar.isSaveEnabled = false
            seekBar.setOnTouchListener(MultiViewPressHandler(view.findViewById<View>(textId)))
            return seekBar
        }

        preampSeekBar = initView(R.id.seekEqual12, R.id.textPreamp, seekListener)
        balanceSeekBar = initView(R.id.seekEqual15, R.id.textBalance, seekListener)
        button13 = view.findViewById(R.id.button13)
        button13.setOnClickListener(this)

        view.findViewById<View>(R.id.textReset).setOnClickListener(this)

        // Runs after the band list is filled, because it uses bandSeekBars.size.
        addExtraBands(view)

        absMainActivity!!.systemBarTinter?.let {
            it.addViewInsets(view)
        }

        equalizer16 = view.findViewById<CompoundCircleEqualizer>(R.id.seekEqual16)
        equalizer17 = view.findViewById<CompoundCircleEqualizer>(R.id.seekEqual17)
        // Below KitKat the second circle is hidden, but it still gets a listener and applyEnabled
        // still updates it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            (equalizer17 as RelativeLayout).visibility = View.GONE
        }
        equalizer16.setListener(this)
        equalizer17.setListener(this)

    }

    /**
     * Repaints every control. When enabled, values come from preferences and the engine is
     * enabled. When disabled, the engine is off, bands sit flat at 50, preamp is 0, and button13
     * and circle 17 are off, while balance stays at 100 and circle 16 at 0 through their initial
     * values.
     */
    override fun applyEnabled(enabled: Boolean) {
        eqEnabled = enabled
        var balance = 100
        var w16 = 0f
        val w17: Float
        val is13SelectedVal: Boolean
        val preamp: Int

        val values = if (enabled) {
            // getBandLevels must return at least bandSeekBars.size entries, since values[index] is
            // read for each band.
            val levels = AudioEngine.getBandLevels(App.preferences)
            is13SelectedVal = App.preferences.getBoolean("btn13", false)
            preamp = App.preferences.getInt("equal12", 0)
            balance = App.preferences.getInt("equal15", 100)
            w16 = App.preferences.getFloat("equalF16", 0f)
            w17 = App.preferences.getFloat("equalF17", 0f)
            PlayingService.audioEngine.enable()
            levels
        } else {
            val array = IntArray(bandSeekBars.size)
            Arrays.fill(array, 50)
            PlayingService.audioEngine.disable()
            is13SelectedVal = false
            preamp = 0
            w17 = 0f
            array
        }
        updateChart(values, balance)

        bandSeekBars.forEachIndexed { index, seekBar ->
            seekBar.isEnabled = enabled
            // Disabled bars stay visible at half alpha and ignore input.
            seekBar.alpha = if (enabled) 1f else 0.5f
            val progress = values[index]
            seekBar.progress = progress
            bandDbLabels[index].text = getGainLabel(progress)
            // Frequency labels are refreshed on every call, in either state.
            bandFreqLabels[index].text = formatFreq(PlayingService.audioEngine.getBandFrequency(index))
        }

        button13.isSelected = is13SelectedVal

        setBandState(preampSeekBar, preamp, enabled)
        setBandState(balanceSeekBar, balance, enabled)
        setCircleEnabled(equalizer17, enabled, w17)
        setCircleEnabled(equalizer16, enabled, w16)
    }

    fun setBandState(seekBar: SeekBar, value: Int, enabled: Boolean) {
        seekBar.progress = value
        seekBar.isEnabled = enabled
        seekBar.alpha = if (enabled) 1f else 0.5f
    }

    /**
     * Shows a preset without touching preferences or the engine. The band list needs at least as
     * many entries as there are bars.
     */
    fun applyPresetToViews(presetData: PresetData) {
        val points = ArrayList<PointF>()
        bandSeekBars.forEachIndexed { index, seekBar ->
            val progress = presetData.bands[index]
            seekBar.progress = progress
            bandDbLabels[index].text = getGainLabel(progress)
            points.add(PointF(index.toFloat(), progress.toFloat()))
        }

        preampSeekBar.progress = presetData.preamp
        balanceSeekBar.progress = presetData.balance

        // The chart level is the balance halved, as in updateChart and seekListener.
        val level = presetData.balance / 2f
        chartView.setPoints(points, level)

        button13.isSelected = presetData.isButton13

        equalizer16.setProgress(presetData.effect16, false)
        equalizer17.setProgress(presetData.effect17, false)
    }

    /**
     * Selection uses progress.toInt() > 0: 1.5 selects the button, while 0.4 truncates to 0 and
     * leaves it unselected.
     */
    fun setCircleEnabled(equalizer: CompoundCircleEqualizer, isEnabled: Boolean, progress: Float) {
        equalizer.isEnabled = isEnabled
        equalizer.setProgress(progress, false)
        equalizer.setButtonSelected(progress.toInt() > 0)
        equalizer.alpha = when (isEnabled) {
            true -> 1f
            false -> 0.5f
        }
    }

    /**
     * Runs when the settings no longer match a saved preset: it shows the unsaved label and stores
     * position -1.
     */
    override fun onSelectionCleared() {
        savePresetName(getString(R.string.unsaved), -1)
    }

    /**
     * Adds one hidden enable or disable item matching eqEnabled, plus a hidden system-equalizer
     * item; invalidateOptionsMenu in onOptionsItemSelected rebuilds this after a toggle.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.bar_equalizer, menu)
        if (eqEnabled) {
            menu.add(0, 948753, 0, getString(R.string.disable)).setIcon(ThemeUtils.resolveResourceId(R.attr.context_menu_ic_disable, context!!)).isVisible = false
        } else {
            menu.add(0, 294034, 0, getString(R.string.enable)).setIcon(ThemeUtils.resolveResourceId(R.attr.context_menu_ic_disable, context!!)).isVisible = false
        }
        menu.add(0, 486480, 0, R.string.equalizer_system).setIcon(ThemeUtils.resolveResourceId(R.attr.context_menu_ic_system_equalizer, context!!)).isVisible = false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            486480 -> {
                // The platform equalizer panel is offered only while this equalizer is off. It
                // receives the engine's audio session, the package name and the music content
                // type, with request code 99.
                if (!eqEnabled) {
                    try {
                        val eq = Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL)
                                .putExtra(AudioEffect.EXTRA_AUDIO_SESSION, PlayingService.audioEngine.audioSessionId)
                        startActivityForResult(eq.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, activity!!.packageName)
                                .putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MUSIC), 99)
                    } catch (e: ActivityNotFoundException) {
                        // A device with no activity for the panel gets a toast instead of a crash.
                        ToastUtils.show(R.string.fnct_not_available)
                    }
                    return true
                } else {
                    ToastUtils.show(getString(R.string.equalizer_disable_to_use_system))
                    return true
                }
            }
            948753 -> {
                // Disabling goes in this order: store the preference, repaint as disabled, rebuild
                // the menu so the enable item appears, then notify PlayingService with a
                // .SettingsChanged intent.
                App.preferences.edit().putBoolean("equalizer", false).apply()
                applyEnabled(false)
                activity!!.invalidateOptionsMenu()
                activity!!.startService(Intent(activity, PlayingService::class.java).setAction(".SettingsChanged").putExtra("Landaria.Key", "equalizer").putExtra("Landaria.SettingsValue", false))
                ToastUtils.show(getString(R.string.equalizer_compatible_enabled))

                return true
            }
            294034 -> {
                App.preferences.edit().putBoolean("equalizer", true).apply()
                applyEnabled(true)
                activity!!.invalidateOptionsMenu()
                // Enabling also calls audioEngine.reinit before the service is notified.
                PlayingService.audioEngine.reinit()
                activity!!.startService(Intent(activity, PlayingService::class.java).setAction(".SettingsChanged").putExtra("Landaria.Key", "equalizer").putExtra("Landaria.SettingsValue", true))
                return true
            }
            R.id.itemNewPlaylist -> {
                // Falls through to super.onOptionsItemSelected after showing the dialog; the
                // submitted name comes back through onNameSubmitted.
                val playlist = NewPlaylistDialog.Companion.newInstance(3, plsCount = PresetsDatabase.getInstance().presetsCount)
                playlist.setCallback(this)
                playlist.show(activity!!.supportFragmentManager, "NewPlaylistDialog")
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Selecting a preset stores the name and position first, then writePreset fills one editor
     * that is applied once.
     */
    override fun onPresetSelected(data: PresetData, position: Int) {
        savePresetName(data.name!!, position)
        val editor = App.preferences.edit()
        writePreset(data, editor)
        editor.apply()
        // The picked bands reach the engine as a drag's do.
        if (eqEnabled) PlayingService.audioEngine.enable()
    }

    override fun onNameSubmitted(data: String) {
        // hasVersion is a fresh all-false array, so every argument guarded by it passes 0f and the
        // one taken straight from hasVersion[3] is false; the rest is read from the current
        // preferences.
        val hasVersion = BooleanArray(4)
        PresetsDatabase.getInstance().addPreset(data, AudioEngine.getBandLevels(App.preferences).toList(),
                App.preferences.getInt("equal12", 0), App.preferences.getBoolean("btn13", false), App.preferences.getBoolean("btn14", false), App.preferences.getInt("equal15", 100), App.preferences.getFloat("equalF16", 0f),
                App.preferences.getFloat("equalF17", 0f), if (hasVersion[2]) App.preferences.getFloat("equalF18", 0f) else 0f, if (hasVersion[3]) App.preferences.getFloat("equalF19", 0f) else 0f,
                App.preferences.getInt("equal20", 100), App.preferences.getInt("equal21", 100), if (hasVersion[0]) App.preferences.getFloat("equalF22", 0f) else 0f, if (hasVersion[1]) App.preferences.getFloat("equalF23", 0f) else 0f, if (hasVersion[2]) App.preferences.getFloat("equalF24", 0f) else 0f, hasVersion[3], App.preferences.getBoolean("btnPro", false))
        // The new preset is treated as the last entry, so its position is presetsCount - 1 after
        // the add.
        savePresetName(data, PresetsDatabase.getInstance().presetsCount - 1)
    }

    /**
     * Only the stored position moves; the name shown stays the same.
     */
    override fun onSelectionShifted(position: Int) {
        App.preferences.edit().putInt("preset_pos", position).apply()
    }

    /**
     * The lookup runs when the Observable is subscribed, on whatever scheduler the subscriber
     * chooses.
     */
    override fun checkNameExists(name: String): Observable<Boolean> {
        return Observable.fromCallable(Callable { PresetsDatabase.getInstance().hasPreset(name) })
    }

    override fun onPresetDeleted(data: String) {
        PresetsDatabase.getInstance().deletePreset(data)
    }

    /**
     * Theme attributes choose the chart colors, and a constant-color id of 0 leaves ChartView's
     * own colors. The level color falls back to the constant color, and the secondary flag is
     * passed inverted here.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        isWithSecondaryColored = ThemeUtils.resolveBoolean(R.attr.equalizer_graph_secondary_colored, activity!!)
        isWithMainColored = ThemeUtils.resolveBoolean(R.attr.equalizer_graph_main_colored, activity!!)
        ThemeUtils.resolveBoolean(R.attr.equalizer_view_pro_colored, activity!!)
        val constantColor = ThemeUtils.resolveResourceId(R.attr.equalizer_graph_constant_color, activity!!)
        if (constantColor != 0) {
            val levelColor = ThemeUtils.resolveResourceId(R.attr.equalizer_graph_level_color, activity!!)
            chartView.setColors(resources.getColor(constantColor),
                    resources.getColor(if (levelColor == 0) constantColor else levelColor), !isWithSecondaryColored)
            val foreground = ThemeUtils.resolveResourceId(R.attr.equalizer_graph_level_foreground, activity!!)
            if (foreground != 0) {
                chartView.setLevelForeground(ContextCompat.getDrawable(activity!!, foreground)!!)
            }
        }
    }

    /**
     * Gives live feedback only: the chart point, dB label and engine level follow the drag, and
     * progress set from code is ignored; storing waits for onStopTrackingTouch.
     */
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            val freq = EqPresetsFragment.getTagValue(seekBar)
            chartView.setPoint(freq, PointF(freq.toFloat(), progress.toFloat()))
            (bandDbLabels[freq]).text = getGainLabel(progress)
            PlayingService.audioEngine.setBandLevel(progress.toFloat(), freq)
        }
    }

    /**
     * Stores the final progress once per gesture and marks the preset unsaved; seekListener
     * forwards preamp and balance here as well.
     */
    override fun onStopTrackingTouch(seekBar: SeekBar) {
        val freq = EqPresetsFragment.getTagValue(seekBar)
        EqPresetsFragment.saveBandInt(seekBar.progress, freq)
        updateUnsavedState()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {

    }

    /**
     * Switches to unsaved only once; while the title already reads unsaved, further edits write
     * nothing.
     */
    fun updateUnsavedState() {
        if (presetName != getString(R.string.unsaved)) {
            onSelectionCleared()
        }
    }

    /**
     * absMainActivity is dereferenced only while an activity is attached.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        activity?.let { absMainActivity!!.removeColorFilterCallback(this) }
    }

    /**
     * While disabled, every click calls showPowerSaveError instead, including a tap on the preset
     * title.
     */
    override fun onClick(view: View) {

        if (isEnabledOnStart) {
            when (view.id) {
                R.id.linearPresets -> {
                    val dialog = PresetsDialog.newInstance(App.preferences.getInt("preset_pos", 0))
                    dialog.show(fragmentManager!!, "PresetsDialog")
                    dialog.setListener(this)
                }
                R.id.textReset -> resetEqualizer()
                // The new state comes from the view's current selection, so each tap flips
                // button13.
                R.id.button13 -> setButton13State(!view.isSelected)
            }
        } else {
            showPowerSaveError()
        }
    }
}
