/*
 * Clickable text span without an underline whose colour depends on a pressed flag; subclasses
 * supply onClick. setPressed only records the state, so the text must be redrawn before the new
 * colour appears.
 */
package io.landaria.player.Helpers

import android.text.TextPaint
import android.text.style.ClickableSpan

abstract class ToggleColorSpan(private val normalColor: Int,
                               private val pressedColor: Int) : ClickableSpan() {

    private var pressed: Boolean = false

    fun setPressed(pressed: Boolean) {
        this.pressed = pressed
    }

    override fun updateDrawState(paint: TextPaint) {
        paint.isUnderlineText = false
        paint.color = if (pressed) pressedColor else normalColor
    }

    companion object {
        interface SpanColorSource {
            fun getNormalColor(): Int
            fun setTitle(title: String)
            fun getPressedColor(): Int
        }
    }
}
