/*
 * Shows or hides a row's progress bar, using GONE so a hidden bar takes no space; it can also be
 * called as a Boolean function.
 */
package io.landaria.player.Activities

import android.view.View

class ProgressVisibilityCallback(private val holder: StoreActivity.StoreViewHolder) : (Boolean) -> Unit {
    fun setProgressVisible(visible: Boolean) {
        holder.progress.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun invoke(p1: Boolean) {
        setProgressVisible(p1)
    }
}
