package io.landaria.player.vk.api

import android.webkit.JavascriptInterface

/**
 * The "android" object of the controller's page: the page's script reports through it, and each
 * report goes on to the controller on the main thread.
 */
class AudioTagHelper(private val controller: AbsWebViewController) {

    @JavascriptInterface
    fun onGetResult(result: String?, fingerprint: String) {
        controller.mainHandler.post { controller.onJsResult(result, fingerprint) }
    }

    @JavascriptInterface
    fun onDataInitialized() {
        controller.mainHandler.post { controller.resendPendingRequests() }
    }

    @JavascriptInterface
    fun onMessageReceived(message: String) {
        controller.mainHandler.post { controller.onMessageReceived(message) }
    }
}
