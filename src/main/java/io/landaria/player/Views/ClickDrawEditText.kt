package io.landaria.player.Views

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatEditText

/**
 * An edit text that reports taps on its left and right compound drawables.
 */
class ClickDrawEditText(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {

    interface DrawableClickListener {
        enum class DrawablePosition { LEFT, RIGHT }

        fun onDrawableClick(target: DrawablePosition)
    }

    private var drawableClickListener: DrawableClickListener? = null

    fun setDrawableClickListener(listener: DrawableClickListener) {
        drawableClickListener = listener
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val listener = drawableClickListener
        if (listener != null && event.action == MotionEvent.ACTION_UP) {
            val (left, _, right, _) = compoundDrawables
            val x = event.x.toInt()
            if (right != null && x >= width - paddingRight - right.bounds.width()) {
                listener.onDrawableClick(DrawableClickListener.DrawablePosition.RIGHT)
                return true
            }
            if (left != null && x <= paddingLeft + left.bounds.width()) {
                listener.onDrawableClick(DrawableClickListener.DrawablePosition.LEFT)
                return true
            }
        }
        return super.onTouchEvent(event)
    }
}
