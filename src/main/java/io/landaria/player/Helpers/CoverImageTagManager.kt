package io.landaria.player.Helpers

import io.landaria.player.App

/**
 * Runs the cover tag scanners of the sources (App.globalState), each picked by the source's index.
 */
class CoverImageTagManager {
    private val scanners by lazy { App.globalState.getScanners() }

    fun isRunning() = scanners.any { it.isBusy() }

    fun startScan(index: Int, startNewScan: Boolean, fullScan: Boolean,
                  checkTracksBeforeScan: Boolean = false, startOnMainThread: Boolean = false) {
        scanners.getOrNull(index)?.start(startNewScan, fullScan, checkTracksBeforeScan, startOnMainThread)
    }

    // Runs the callback once every scanner is idle; cancel stops the running scans first
    fun runAfterAllScans(cancel: Boolean, callback: () -> Unit) = runAfterScans(0, cancel, callback)

    private fun runAfterScans(index: Int, cancel: Boolean, callback: () -> Unit) {
        val scanner = scanners.getOrNull(index) ?: return callback()
        val next = { runAfterScans(index + 1, cancel, callback) }
        if (cancel) scanner.cancelAndRunAfter(next) else scanner.runAfterScan(next)
    }
}
