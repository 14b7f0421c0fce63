package io.landaria.player.Services

import io.landaria.player.Helpers.AppLogger
import io.landaria.player.MainActivity

internal object DisposeRunnable: Runnable {
    override fun run() {
        // The logged value comes from a tryDispose call of its own.
        AppLogger.verbose("disposeRunnable fired ${PlayingService.tryDispose()}, isActivityStarted = ${MainActivity.isActivityStarted}")
        PlayingService.tryDispose()
    }
}
