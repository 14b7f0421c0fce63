/*
 * Sends named analytics events with optional Bundle parameters; the default helpers send
 * "activated" with "way" and "clickMenu" with "itemName".
 */
package io.landaria.player.Helpers.Analytics

import android.os.Bundle

interface AnalyticManager {
    fun sendEvent(name: String, block: (Bundle.() -> Unit)? = null)

    fun sendActivated(source: String) {
        sendEvent("activated") { putString("way", source) }
    }

    fun sendClickMenu(itemName: String) {
        sendEvent("clickMenu") { putString("itemName", itemName) }
    }
}
