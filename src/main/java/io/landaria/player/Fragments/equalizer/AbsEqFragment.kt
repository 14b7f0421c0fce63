/*
 * Base for the equalizer screens: it reads the power-saving preferences in onCreate, then in
 * onActivityCreated resolves theme flags, asks the EqualizerActivity to set up the equalizer,
 * applies the activity's last colour filter and finally calls applyEnabled. Subclasses supply the
 * sliding views, showcase mode, start state and colouring. Those sliding views are added to the
 * sliding menu's ignored list in onViewCreated and removed in onDestroyView. The companion tints a
 * SeekBar's progress layer and, optionally, its thumb.
 */
package io.landaria.player.Fragments.equalizer

import android.graphics.ColorFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.AbsSeekBar
import android.widget.SeekBar
import io.dropp.player.R
import io.landaria.player.AbsMainActivity
import io.landaria.player.Activities.EqualizerActivity
import io.landaria.player.Activities.ShowCaseDialog
import io.landaria.player.App
import io.landaria.player.Dialogs.AlertDialog
import io.landaria.player.Fragments.BaseFragment
import io.landaria.player.Utils.ThemeUtils
import io.landaria.player.Utils.ToastUtils

abstract class AbsEqFragment : BaseFragment() {
    /**
     * True only when both power saving and power effects are on; it picks which toast
     * showPowerSaveError shows.
     */
    protected var powerEffects: Boolean = false
    /**
     * The three colour flags are set once from the theme in onActivityCreated; only this class
     * writes them.
     */
    protected var thumbColored: Boolean = false
        private set
    protected var seeksProgressColored: Boolean = false
        private set
    protected var circleProgressColored: Boolean = false
        private set

    protected fun showPowerSaveError() {
        if (powerEffects) ToastUtils.show(R.string.please_disable_powersaving)
        else ToastUtils.show(R.string.error_enable_equalizer)
    }

    protected abstract val isEnabledOnStart: Boolean

    protected open fun onEqualizerUpdated() {

    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        inflater.inflate(R.menu.bar_help, menu)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each sliding view is added to the menu's ignored list; onDestroyView removes the same
        // list, so slidingViews must return the same views at both times.
        this.slidingViews.forEach { v -> absMainActivity?.getSlidingMenu()?.addIgnoredView(v, false) }
    }

    /**
     * Rounds to the nearest whole number, so 0.4f and -0.5f count as zero while 0.5f and -0.6f do
     * not.
     */
    protected fun isZero(f: Float): Boolean {
        return Math.round(f) == 0
    }

    abstract fun applyColorFilter(filter: ColorFilter?)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        thumbColored = ThemeUtils.resolveBoolean(R.attr.equalizer_thumb_colored, activity!!)
        seeksProgressColored = ThemeUtils.resolveBoolean(R.attr.equalizer_seeks_progress_colored, activity!!)
        (activity as EqualizerActivity).setupEqualizer()
        // True when the theme attribute resolves to resource id 0.
        circleProgressColored = ThemeUtils.resolveResourceId(R.attr.equalizer_circle_progress_color, activity!!) == 0
        // Runs after the flags above are set, so an implementation that reads them sees the theme
        // values.
        applyColorFilter(AbsMainActivity.LAST_COLOR_CALLBACK.colorFilter)

        if (savedInstanceState == null) {
            val showcaseMode = showCaseMode
            // The flag defaults to true, so each showcase mode is shown once, on the first fresh
            // creation, and then stored as false. The key uses the enum ordinal.
            if (showcaseMode != null && App.preferences.getBoolean("showcase_equalizer_" + showcaseMode.ordinal, true)) {
                absMainActivity!!.showShowCaseDialog(showcaseMode)
                App.preferences.edit().putBoolean("showcase_equalizer_" + showcaseMode.ordinal, false).apply()
            }
        } else {
            // A dialog restored after recreation is a new instance, so its right-button listener
            // is set again here to call onEqualizerUpdated.
            val dialog = activity!!.supportFragmentManager.findFragmentByTag("AlertBassDialog") as AlertDialog?
            dialog?.rightClickListener = { _: Int -> this@AbsEqFragment.onEqualizerUpdated() }
        }

        // Called last, after the equalizer setup and colour filter above.
        applyEnabled(isEnabledOnStart)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.itemHelp) {
            // The help item shows the showcase whatever the stored flag says, and the item counts
            // as handled even when there is no mode.
            if (showCaseMode != null) absMainActivity!!.showShowCaseDialog(showCaseMode!!)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    abstract val showCaseMode: ShowCaseDialog.ShowCaseMode?

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The power-effects preference defaults to true, so only power saving has to be turned on.
        powerEffects = App.preferences.getBoolean("powersaving", false) && App.preferences.getBoolean("powereffects", true)
        setHasOptionsMenu(true)

        val prefKey = prefKey
        prefKey?.let { App.preferences.getBoolean(prefKey, true) }
    }

    protected abstract val slidingViews: List<View>
    protected open val prefKey: String? = null

    abstract fun applyEnabled(enabled: Boolean)

    override fun onDestroyView() {
        super.onDestroyView()
        val views = slidingViews
        // Unlike onViewCreated, this expects the activity and its sliding menu to be present.
        val menu = absMainActivity!!.getSlidingMenu()
        views.forEach { v -> menu.removeIgnoredView(v) }
    }

    companion object EqHelper {
        fun getThumb(bar: SeekBar): Drawable? {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                return bar.thumb
            }
            // SeekBar.getThumb() is not available before API 16, so read the private field instead
            try {
                val field = AbsSeekBar::class.java.getDeclaredField("mThumb")
                field.isAccessible = true
                return field.get(bar) as Drawable
            } catch (e: IllegalAccessException) {
                throw RuntimeException(e)
            } catch (e: NoSuchFieldException) {
                throw RuntimeException(e)

            }

        }

        fun setProgressColorFilter(bar: SeekBar, filter: ColorFilter?, colored: Boolean) {
            // Only the progress layer is tinted, so the background track keeps its colour. A null
            // filter clears the tint. The cast fails if the progress drawable is not a
            // LayerDrawable.
            val progressDr: LayerDrawable = bar.progressDrawable as LayerDrawable
            progressDr.findDrawableByLayerId(android.R.id.progress).colorFilter = filter
            if (colored) {
                val thumb = getThumb(bar)
                // For a layered thumb, only the layer with id background is tinted.
                if (thumb is LayerDrawable) {
                    thumb.findDrawableByLayerId(R.id.background).colorFilter = filter
                } else if (thumb != null) {
                    thumb.colorFilter = filter
                }
            }
        }
    }
}
