/*
 * Applies the saved "equal21" preamp gain; a missing key defaults to 100, and 100 is never
 * applied.
 */
package io.landaria.player.Services

import io.landaria.player.App

internal object EqualizerRestorer : Runnable {
    override fun run() {
        App.preferences.getInt("equal21", 100)
                .takeIf { it != 100 }
                ?.let { PlayingService.player.setPreampGain(it.toFloat()) }

    }

}
