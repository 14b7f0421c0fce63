package io.landaria.player.Views

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout

/**
 * A panel (the first child) that slides up from the bottom: collapsed it shows collapsedHeight
 * pixels, expanded it covers the whole layout. It follows vertical drags and settles on the nearer
 * state. Touches above the panel go to the views beneath.
 */
class SlidingPanel @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    var collapsedHeight = 0
        set(value) {
            field = value
            requestLayout()
        }

    private var expanded = false
    private var dragging = false
    private var downY = 0f
    private var downOffset = 0f
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var scrollableView: View? = null
    private var handleContainer: View? = null
    private var handleOffset = 0
    private var stateListener: ((Boolean) -> Unit)? = null

    private val panel: View?
        get() = if (childCount > 0) getChildAt(0) else null

    private val collapsedOffset: Float
        get() = (height - collapsedHeight).coerceAtLeast(0).toFloat()

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (!dragging) panel?.translationY = if (expanded) 0f else collapsedOffset
    }

    fun setOnStateChangeListener(listener: ((Boolean) -> Unit)?) {
        stateListener = listener
    }

    fun isExpanded() = expanded

    fun isDragging() = dragging

    fun expand() = settle(true)

    fun collapse() = settle(false)

    fun toggle() = settle(!expanded)

    /**
     * Lifts the collapsed panel a little and lets it fall back, to show that it can be pulled up.
     */
    fun showHint() {
        val panel = panel ?: return
        if (expanded) return
        val lift = collapsedHeight / 2f
        panel.animate().translationY(collapsedOffset - lift).setDuration(200).withEndAction {
            panel.animate().translationY(collapsedOffset).setDuration(200)
        }
    }

    /**
     * While scrollable is true, drags that start on view stay with it; the part of container
     * above view, from offset pixels below the container's top, still drags the panel.
     */
    fun setScrollableView(view: View, scrollable: Boolean, container: View?, offset: Int) {
        scrollableView = if (scrollable) view else null
        handleContainer = container
        handleOffset = offset
    }

    fun clearScrollableView() {
        scrollableView = null
    }

    private fun settle(expand: Boolean) {
        val changed = expanded != expand
        expanded = expand
        panel?.animate()?.translationY(if (expand) 0f else collapsedOffset)?.setDuration(250)
        if (changed) stateListener?.invoke(expand)
    }

    private fun isOnScrollableView(ev: MotionEvent): Boolean {
        val view = scrollableView ?: return false
        val rect = Rect()
        if (!view.getGlobalVisibleRect(rect)) return false
        handleContainer?.let {
            val containerRect = Rect()
            if (it.getGlobalVisibleRect(containerRect) && ev.rawY < containerRect.top + handleOffset) return true
        }
        return rect.contains(ev.rawX.toInt(), ev.rawY.toInt())
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val panel = panel ?: return false
        // Touches above the panel belong to the views beneath this layout.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN && ev.y < panel.top + panel.translationY) return false
        return super.dispatchTouchEvent(ev)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downY = ev.rawY
                downOffset = panel?.translationY ?: 0f
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> if (!dragging && Math.abs(ev.rawY - downY) > touchSlop && !isOnScrollableView(ev)) {
                dragging = true
                parent?.requestDisallowInterceptTouchEvent(true)
            }
        }
        return dragging
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        val panel = panel ?: return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> return true
            MotionEvent.ACTION_MOVE -> {
                dragging = true
                panel.translationY = (downOffset + ev.rawY - downY).coerceIn(0f, collapsedOffset)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val wasDragging = dragging
                dragging = false
                if (wasDragging) settle(panel.translationY < collapsedOffset / 2) else if (!expanded) expand()
            }
        }
        return true
    }
}
