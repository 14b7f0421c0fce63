/*
 * Tints the dialog title with the app's current colour. Under an AbsMainActivity host the tint
 * follows colour changes through callbacks. Any other host gets a single filter built by
 * createColorFilter.
 */
package io.landaria.player.Dialogs

import android.content.Context
import android.graphics.ColorFilter
import android.os.Bundle
import android.view.View
import android.widget.TextView
import io.dropp.player.R
import io.landaria.player.AbsMainActivity
import io.landaria.player.Utils.ColorUtils
import io.landaria.player.Utils.ThemeUtils

/**
 * Registers as a colour callback in onActivityCreated() and unregisters in onDestroyView(),
 * only when the host is an AbsMainActivity. The two steps must stay paired.
 */
abstract class BaseColoredDialog : AbsThemedDialog(), AbsMainActivity.ColorFilterCallback  {
    /**
     * Set only when isTitleColored() is true; otherwise applyColorFilter leaves the title
     * untouched.
     */
    private var textTitle: TextView? = null

    override fun applyColorFilter(colorFilter: ColorFilter?) {
        // The passed filter is not used here; the title colour is read straight from
        // AbsMainActivity.getCurrentColor().
        textTitle?.setTextColor(AbsMainActivity.getCurrentColor())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (isTitleColored()) {
            textTitle = view.findViewById(R.id.textTitle)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Other hosts send no callbacks, so the colour is applied once and never changes
        // afterwards.
        if (activity !is AbsMainActivity) {
            applyColorFilter(createColorFilter(context!!))
        } else {
            absMainActivity.addColorFilterCallback(this)
            applyColorFilter(AbsMainActivity.getCurrentColorFilter())
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        if (activity is AbsMainActivity) {
            absMainActivity.removeColorFilterCallback(this)
        }
    }

    companion object {
        fun createColorFilter(context: Context): ColorFilter? {
            // The shared current filter is used when one exists; otherwise a multiply filter is
            // built from the theme's slide_rect colour.
            return when {
                AbsMainActivity.getCurrentColorFilter() != null -> AbsMainActivity.getCurrentColorFilter()
                else -> {
                    val startRectColor = ThemeUtils.resolveColor(R.attr.slide_rect, context)
                    ColorUtils.createMultiplyFilter(startRectColor)
                }
            }
        }
    }
}
