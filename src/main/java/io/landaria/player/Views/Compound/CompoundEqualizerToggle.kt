/*
 * A selectable equalizer effect button that shows a title from attributes, an icon and a
 * background taken from the theme. Selecting it can tint the background, when the theme flag asks
 * for it, and the title and icon, when the hosting EqualizerActivity enables button coloring, in
 * the accent color. Deselecting removes the tints. applyColorFilter reapplies a new accent filter,
 * but only while the button is selected.
 */
package io.landaria.player.Views.Compound

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.ColorFilter
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import io.dropp.player.R.styleable as AppStyleables
import io.dropp.player.R
import io.landaria.player.AbsMainActivity
import io.landaria.player.Activities.EqualizerActivity
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Utils.ThemeUtils

class CompoundEqualizerToggle @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), AbsMainActivity.ColorFilterCallback {

    private val iconView: ImageView
    private val titleView: TextView
    private val tintColors: ColorStateList?
    private val selectedColored = ThemeUtils.resolveBoolean(R.attr.equalizer_button_background_active_colored, context)

    init {
        // Set before anything else because setSelected and applyColorFilter tint this background
        // directly.
        setBackgroundResource(ThemeUtils.resolveResourceId(R.attr.equalizer_button_background, context))

        val a = context.obtainStyledAttributes(attrs,
                AppStyleables.CompoundEqualizerToggle, 0, 0)
        val text = a.getString(0)

        a.recycle()

        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.compound_equalizer_toggle, this, true)

        iconView = findViewById(R.id.imageEffectToggle)
        titleView = findViewById(R.id.textEffectTitle)

        titleView.text = text

        if (context is EqualizerActivity) {
            // The captured title colors are restored on deselect; null disables title and icon
            // tinting.
            tintColors = if (context.isButtonColored())  titleView.textColors else null
        } else {
            tintColors = null
            AppLogger.info("WHAT THE FUCK, WHERE IS EqualizerActivity? for getting attrButtonActiveColored")
        }
    }

    override fun setSelected(isSelected: Boolean) {
        super.setSelected(isSelected)
        if (selectedColored) {
            // Clears the tint on deselect so the background returns to the theme's look.
            background.colorFilter = if  (isSelected) AbsMainActivity.accentColorFilter() else null
        }
        if (tintColors != null) {
            if (isSelected) {
                titleView.setTextColor(AbsMainActivity.accentColor())
                iconView.colorFilter = AbsMainActivity.accentColorFilter()
            } else {
                titleView.setTextColor(tintColors)
                iconView.colorFilter = null
            }
        }
    }

    override fun applyColorFilter(filter: ColorFilter?) {
        // Deselected buttons keep their tints cleared, so a new filter only matters for a selected
        // one.
        if (selectedColored && isSelected) {
            background.colorFilter = filter
        }
        if (tintColors != null && isSelected) {
            titleView.setTextColor(AbsMainActivity.accentColor())
            iconView.colorFilter = filter
        }
    }
}
