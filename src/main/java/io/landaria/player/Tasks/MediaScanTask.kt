package io.landaria.player.Tasks

/**
 * The library scan started from the main screen. MediaScanner does the work in the background and
 * posts ScanFinishedEvent when it ends.
 */
class MediaScanTask {
    fun start() = MediaScanner().startScan()

    companion object {
        fun isRunning() = MediaScanner.isScanning()
    }
}
