/*
 * Reacts to content change callbacks by running CheckMediaChangeTask on the schedulers from
 * RxUtils, discarding the Unit result and sending errors to ErrorLogConsumer.
 */
package io.landaria.player.Services

import android.annotation.SuppressLint
import android.database.ContentObserver
import android.os.Handler
import io.reactivex.Observable
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Utils.RxUtils

class ContentChangeObserver(handler: Handler?) : ContentObserver(handler) {
    @SuppressLint("CheckResult")
    override fun onChange(selfChange: Boolean) {
        AppLogger.verbose("worker: contentObserver:onChange $selfChange")
        // Changes flagged as the observer's own are ignored.
        if (!selfChange) RxUtils.applySchedulers(Observable.fromCallable(CheckMediaChangeTask)).subscribe(UnitConsumer, ErrorLogConsumer)
    }
}
