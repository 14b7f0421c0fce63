package io.landaria.player.Helpers

import android.view.MotionEvent
import android.view.View

/**
 * Keeps a touch that starts on the view for the view: no parent (sliding menu, scroll, pager) takes
 * the drag over. The view still handles every event itself.
 */
open class TouchConsumer : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            v.parent?.requestDisallowInterceptTouchEvent(true)
        }
        return false
    }
}
