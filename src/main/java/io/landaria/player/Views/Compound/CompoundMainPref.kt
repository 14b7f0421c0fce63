/*
 * An expandable top-level settings header with an icon, a title and an arrow, whose inner rows
 * live in linearContainer. The init block reads the title and icon from XML, keeps the title's
 * starting color, and reads three theme flags that decide where a color filter lands: the
 * background, the icon, or the title and arrow while expanded. toggle and setColorFilter both
 * follow these flags, and setColorFilter also hands the filter to each child that implements
 * AbsMainActivity.ColorFilterCallback.
 */
package io.landaria.player.Views.Compound

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.ColorFilter
import android.util.AttributeSet
import android.widget.LinearLayout

import io.dropp.player.R
import io.landaria.player.AbsMainActivity
import io.landaria.player.Utils.ThemeUtils
import io.dropp.player.R.styleable as AppStyleables

class CompoundMainPref @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyle: Int = 0
) : CompoundExpandable(context, attrs, defStyle) {
    override val layoutId: Int
        get() = R.layout.compound_main_pref

    /**
     * Title color captured before any tint; toggle restores it when the section collapses.
     */
    private val textColor: Int
    private val filterToBackground: Boolean
    private var iconColored: Boolean

    /**
     * Lets code in the same module read or override filterToText.
     */
    internal var attrFilterToText: Boolean
        get() = filterToText
        set(value) {
            filterToText = value
        }

    private var filterToText: Boolean


    init {
        dividerPadding = ThemeUtils.dpToPx(8)
        if (ThemeUtils.resolveBoolean(R.attr.pref_divider_inner_top, context)) {
            // Adds a divider above the first inner row while keeping any divider flags already
            // set.
            linearContainer.showDividers = linearContainer.showDividers or LinearLayout.SHOW_DIVIDER_BEGINNING
        }

        @SuppressLint("ResourceType")
        val typedArray = context.obtainStyledAttributes(attrs, AppStyleables.SettingsMainAttrs, 0, 0)
        val title = typedArray.getString(1)
        val iconRes = typedArray.getResourceId(0, 0)
        typedArray.recycle()

        if (iconRes != 0) {
            imageIcon.setImageResource(iconRes)
        }
        textTitle.text = title
        textColor = textTitle.currentTextColor

        filterToBackground = ThemeUtils.resolveBoolean(R.attr.pref_filter_to_background, context)
        // The third argument is the fallback: when the theme leaves this unset, text tinting is on
        // exactly when background tinting is off.
        filterToText = ThemeUtils
                .resolveBoolean(R.attr.pref_filter_to_text, context, !filterToBackground)
        iconColored = ThemeUtils.resolveBoolean(R.attr.pref_main_item_icon_colored, context)
    }

    override fun toggle() {
        super.toggle()
        if (filterToText) {
            if (isExpanded) {
                imageArrow.setColorFilter(AbsMainActivity.getActiveColorFilter())
                imageIcon.setColorFilter(AbsMainActivity.getActiveColorFilter())

                textTitle.setTextColor(AbsMainActivity.getActiveColor())
            } else {
                imageArrow.colorFilter = null
                // A colored icon keeps its tint when collapsed, since setColorFilter tints it
                // whether or not the section is expanded.
                if (!iconColored) {
                    imageIcon.colorFilter = null
                }

                textTitle.setTextColor(textColor)
            }
        }
    }

    override fun setColorFilter(filter: ColorFilter?) {
        // Example: with filterToBackground true and filterToText falling back to false, only the
        // background and, if iconColored, the icon get the filter.
        if (filterToBackground) {
            super.setColorFilter(filter)
        }
        if (iconColored) {
            imageIcon.colorFilter = filter
        }
        if (filterToText && isExpanded) {
            setColorFilterExpanded(filter)
        }

        // Children that do not implement ColorFilterCallback are skipped by the safe cast.
        for (i in 0.until(linearContainer.childCount)) {
            (linearContainer.getChildAt(i) as? AbsMainActivity.ColorFilterCallback)
                    ?.applyColorFilter(filter)
        }
    }

    protected fun setColorFilterExpanded(filter: ColorFilter?) {
        imageArrow.colorFilter = filter
        imageIcon.colorFilter = filter

        // The title takes the activity's active color, not the filter passed in, matching what
        // toggle sets on expand.
        textTitle.setTextColor(AbsMainActivity.getActiveColor())
    }
}
