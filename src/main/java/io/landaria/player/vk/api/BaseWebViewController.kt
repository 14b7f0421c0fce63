package io.landaria.player.vk.api

import io.landaria.player.Helpers.AppLogger

/**
 * A controller whose page needs no cookies and sends no messages of its own beyond the log.
 */
abstract class BaseWebViewController : AbsWebViewController() {

    override fun onMessageReceived(message: String) {
        AppLogger.verbose("js: message = $message")
    }

    override fun requiresCookies() = false
}
