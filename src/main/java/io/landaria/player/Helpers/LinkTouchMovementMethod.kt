/*
 * Movement method for TextViews that shows a ToggleColorSpan as pressed while a finger rests on
 * it. On down it presses the touched span and selects its text. Moving onto different text clears
 * the press and the selection. Every other action first goes to LinkMovementMethod and then clears
 * the state. One lazily created instance is shared, and activeSpan is its only state.
 */
package io.landaria.player.Helpers

import android.text.Selection
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.view.MotionEvent
import android.widget.TextView

class LinkTouchMovementMethod : LinkMovementMethod() {
    private var activeSpan: ToggleColorSpan? = null

    /**
     * Maps the touch to a text offset: padding is removed and scroll is added to get layout
     * coordinates, then the line is found from y and the offset within it from x.
     */
    private fun getTouchSpan(widget: TextView, event: MotionEvent, buffer: Spannable): ToggleColorSpan? {
        fun isTouchInSpan(touchedOffset: Int, buffer: Spannable, span: Any): Boolean {
            val spanStart = buffer.getSpanStart(span)
            val spanEnd = buffer.getSpanEnd(span)

            // The range includes spanEnd, so an offset just past the span's last character still
            // counts as inside.
            return touchedOffset in spanStart..spanEnd
        }

        var x = event.x
        var y = event.y

        x -= widget.totalPaddingLeft
        y -= widget.totalPaddingTop

        x += widget.scrollX
        y += widget.scrollY

        val layout = widget.layout
        val line = layout.getLineForVertical(y.toInt())
        val off = layout.getOffsetForHorizontal(line, x)

        // If several spans overlap the offset, only the first one returned is considered.
        val link = buffer.getSpans(off, off, ToggleColorSpan::class.java)

        if (link.isNotEmpty() && isTouchInSpan(off, buffer, link[0])) {
            return link[0]
        }

        return null
    }

    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                getTouchSpan(widget, event, buffer)?.let {
                    activeSpan = it
                    it.setPressed(true)
                    Selection.setSelection(buffer, buffer.getSpanStart(it), buffer.getSpanEnd(it))
                }
            }

            MotionEvent.ACTION_MOVE -> {
                val touchSpan = getTouchSpan(widget, event, buffer)
                // Staying on the same span keeps it pressed. Moving onto another span clears the
                // state but does not press the new span.
                if (touchSpan != activeSpan) {
                    activeSpan?.setPressed(false)
                    activeSpan = null
                    Selection.removeSelection(buffer)
                }
            }

            else -> {
                // LinkMovementMethod sees up, cancel and any other events before the pressed state
                // is cleared.
                super.onTouchEvent(widget, buffer, event)
                activeSpan?.setPressed(false)
                activeSpan = null
                Selection.removeSelection(buffer)
            }
        }

        // The touch event is always consumed
        return true
    }

    companion object {
        /**
         * All TextViews using instance share this object, and with it activeSpan.
         */
        private val lazy = kotlin.lazy { LinkTouchMovementMethod() }
        val instance: LinkTouchMovementMethod
            get() = lazy.value
    }
}
