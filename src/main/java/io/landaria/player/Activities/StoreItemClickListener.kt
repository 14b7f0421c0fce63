/*
 * Click listener that passes the store activity to VkPluginToggle.toggleVkHidden on every click.
 */
package io.landaria.player.Activities

import android.view.View
import io.landaria.player.menu.VkPluginToggle

class StoreItemClickListener(private val activity: StoreActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        VkPluginToggle.toggleVkHidden(activity)
    }
}
