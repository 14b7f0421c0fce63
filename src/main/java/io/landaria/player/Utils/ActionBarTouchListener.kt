package io.landaria.player.Utils

import android.view.MotionEvent
import android.view.View
import io.landaria.player.Helpers.AppLogger
import kotlin.jvm.internal.Ref.BooleanRef

internal class ActionBarTouchListener(val isUserTouch: BooleanRef) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        AppLogger.debug("#ActionBarScroll touchListener: event.action = " + event.action)
        // Only DOWN, UP and CANCEL change the flag; moves and other actions leave it as it is.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                isUserTouch.element = true
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                isUserTouch.element = false
            }
        }

        // Returning false passes the event on to the list, so normal scrolling still works.
        return false
    }
}
