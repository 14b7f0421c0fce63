/*
 * A navigation menu entry with an icon and a title, inflated from a layout chosen by the current
 * theme. Both views start at a theme-defined alpha and switch to full opacity while the item is
 * selected, through dispatchSetSelected. The title color can come from XML, be changed at runtime,
 * and be reset to the color captured right after inflation.
 */
package io.landaria.player.Views.Compound

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.ColorFilter
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import io.dropp.player.R.styleable as AppStyleables

import io.dropp.player.R
import io.landaria.player.Utils.ThemeUtils

class CompoundMenuItem : LinearLayout {
    private val titleView: TextView
    /**
     * Captured after any XML color is applied, so setTitleItemColor(null) returns to that color
     * rather than the layout's own.
     */
    private val defaultTitleColor: ColorStateList
    private val imageView: ImageView
    private val startAlpha: Float

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundResource(ThemeUtils.resolveResourceId(R.attr.menu_inner_item_background, context))

        val typedArray = context.obtainStyledAttributes(attrs, AppStyleables.MenuAttrs, 0, 0)
        val title = typedArray.getString(2)
        val imageItemMenu = typedArray.getResourceId(0, 0)
        val titleItemColor: ColorStateList? = typedArray.getColorStateList(1)
        typedArray.recycle()

        val inflater = context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // The layout comes from a theme attribute, so each theme may supply its own item layout,
        // which must still contain textItemMenu and imageItemMenu.
        inflater.inflate(ThemeUtils.resolveResourceId(R.attr.layout_menu_item, context), this, true)
        titleView = findViewById(R.id.textItemMenu)
        if (titleItemColor != null) {
            titleView.setTextColor(titleItemColor)
        }
        defaultTitleColor = titleView.textColors
        titleView.text = title
        imageView = findViewById(R.id.imageItemMenu)
        imageView.setImageResource(imageItemMenu)
        startAlpha = ThemeUtils.resolveFloat(R.attr.menu_item_start_alpha, context)
        // Starts dimmed, as the item is not selected yet.
        setItemsAlpha(startAlpha)
    }

    private fun setItemsAlpha(value: Float) {
        titleView.alpha = value
        imageView.alpha = value
    }

    /**
     * Runs when a selected state is dispatched to this view, whether set on this item or passed
     * down from a parent, so the alpha follows it.
     */
    override fun dispatchSetSelected(selected: Boolean) {
        super.dispatchSetSelected(selected)
        setItemsAlpha(if (selected) 1f else startAlpha)
    }

    fun setImageItemColor(colorFilter: ColorFilter?) {
        imageView.colorFilter = colorFilter
    }

    fun setTitle(title: String) {
        titleView.text = title
    }

    /**
     * Null restores defaultTitleColor; any other value sets one color for every state.
     */
    fun setTitleItemColor(titleItemColor: Int?) {
        if (titleItemColor == null) {
            titleView.setTextColor(defaultTitleColor)
        } else {
            titleView.setTextColor(titleItemColor)
        }
    }
}
