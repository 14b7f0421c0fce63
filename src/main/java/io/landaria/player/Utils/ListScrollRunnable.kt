/*
 * Scrolls an AbsListView by a pixel offset when run. On KitKat and later it calls scrollListBy,
 * and earlier it calls the list's trackMotionScroll by reflection. Any reflection error is
 * swallowed, and the list then stays where it was.
 */
package io.landaria.player.Utils

import android.os.Build
import android.widget.AbsListView

internal class ListScrollRunnable(val listView: AbsListView, val offset: Int) : Runnable {
    override fun run() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            listView.scrollListBy(offset)
        } else {
            // scrollListBy is missing before KitKat, so the hidden scroll method is called instead
            try {
                val touchModeReflect = AbsListView::class.java.getDeclaredMethod("trackMotionScroll",
                        java.lang.Integer.TYPE, java.lang.Integer.TYPE)
                touchModeReflect.isAccessible = true
                touchModeReflect.invoke(listView, -offset, -offset)
            } catch (ignored: Exception) {
            }

        }
    }
}
