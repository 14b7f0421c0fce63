package io.landaria.player.vk.api

import android.content.Context
import android.webkit.WebView

/**
 * The web view a controller runs its page in. It is never attached to a window, so configure keeps
 * its scripts and timers running.
 */
class VkWebView(context: Context) : WebView(context) {

    fun configure() {
        onResume()
        resumeTimers()
    }
}
