/*
 * Long-click listener that returns true, so every long click counts as handled.
 */
package io.landaria.player.Activities

import android.view.View

object ConsumeLongClickListener : View.OnLongClickListener {
    override fun onLongClick(v: View?): Boolean {
        return true
    }
}
