/*
 * Logs product-load failures from Google Play; observeProduct uses it as the error consumer.
 */
package io.landaria.player.Helpers

import io.reactivex.functions.Consumer

internal object LoadErrorLogger : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        AppLogger.error("Error during load product from google play", error)
    }
}
