/*
 * Turns single clicks into a double-click callback by timing each click against the previous one.
 * Each click resets the reference time, so three clicks 200 ms apart fire onDoubleClick twice.
 */
package io.landaria.player.Helpers

import android.view.View

abstract class DoubleClickListener : View.OnClickListener {
    companion object {
        private const val DOUBLE_CLICK_TIME = 300L
    }

    private var lastClickTime = 0L

    abstract fun onDoubleClick(view: View)

    override fun onClick(view: View) {
        val clickTime = System.currentTimeMillis()
        // Two clicks within DOUBLE_CLICK_TIME ms count as a double click
        if (clickTime - lastClickTime < DOUBLE_CLICK_TIME)
            onDoubleClick(view)
        lastClickTime = clickTime
    }
}
