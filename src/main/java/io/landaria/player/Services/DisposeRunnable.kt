package io.landaria.player.Services

import io.landaria.player.Helpers.AppLogger
import io.landaria.player.MainActivity

internal object DisposeRunnable: Runnable {
    override fun run() {
        // The logged value is the result of the tryDispose call.
        val disposed = PlayingService.tryDispose()
        AppLogger.verbose("disposeRunnable fired $disposed, isActivityStarted = ${MainActivity.isActivityStarted}")
    }
}
