/*
 * Runs one media change check against the app instance and logs the result.
 */
package io.landaria.player.Services

import io.landaria.player.App
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Helpers.CheckMediaChangeWorker
import java.util.concurrent.Callable

internal object CheckMediaChangeTask: Callable<Unit> {
    override fun call() {
        CheckMediaChangeWorker.checkForChanges(App.instance).also { r ->
            AppLogger.verbose("worker: work is done in ContentObserver, result = $r")
            // Only a result with at least one changed item posts a notification; a count of zero
            // skips notifyChanges.
            if (r.anyChangedCount > 0) CheckMediaChangeWorker.notifyChanges(
                    r.anyCleared,
                    r.anyChangedCount,
                    r.clearedReport,
                    App.instance)
        }
    }
}
