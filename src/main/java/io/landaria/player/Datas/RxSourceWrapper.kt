/*
 * Wraps an Observable with a flag that decides threading on subscribe: when observeOn is true,
 * work is subscribed on the given scheduler (io by default) and delivered on the Android main
 * thread; otherwise the source is used unchanged.
 */
package io.landaria.player.Datas

import io.reactivex.schedulers.Schedulers
import io.reactivex.Scheduler
import io.reactivex.disposables.Disposable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

class RxSourceWrapper<T>(private val source: Observable<T>, private val observeOn: Boolean) {

    fun getSource(): Observable<T> = source

    fun getObserveOn(): Boolean = observeOn

    fun observeOnIfNeeded(scheduler: Scheduler = Schedulers.io()): Observable<T> {
        return if (observeOn) {
            source.subscribeOn(scheduler).observeOn(AndroidSchedulers.mainThread())
        } else source
    }

    fun subscribe(onNext: (T) -> Unit, onError: (Throwable) -> Unit, scheduler: Scheduler = Schedulers.io()): Disposable {
        return observeOnIfNeeded(scheduler).subscribe(onNext, onError)
    }

    companion object {
        /**
         * With the flag off, subscribe emits the value on the subscribing thread.
         */
        fun <T> of(value: T): RxSourceWrapper<T> {
            return RxSourceWrapper(Observable.just(value), false)
        }
    }
}
