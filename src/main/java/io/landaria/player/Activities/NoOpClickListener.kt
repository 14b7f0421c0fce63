/*
 * Click listener whose handler does nothing, so every click is ignored.
 */
package io.landaria.player.Activities

import android.view.View

object NoOpClickListener : View.OnClickListener {
    override fun onClick(v: View) {
        // Do nothing
    }
}
