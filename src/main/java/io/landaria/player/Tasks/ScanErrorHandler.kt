/*
 * Handles a failed asynchronous scan: it lowers the scan flag, passes the error to the crash
 * reporter and posts it to subscribers in a ThrowableHolder. startScan uses the single shared
 * instance.
 */
package io.landaria.player.Tasks

import io.reactivex.functions.Consumer
import io.landaria.player.Datas.args.ThrowableHolder
import io.landaria.player.Utils.CrashReporter
import org.greenrobot.eventbus.EventBus

class ScanErrorHandler: Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        MediaScanner.setScanning(false)
        CrashReporter.ignore(throwable)
        EventBus.getDefault().post(ThrowableHolder(throwable))
    }
    companion object {
        val instance = ScanErrorHandler()
    }
}
