package io.landaria.player.Datas

import io.reactivex.E.b_2
import io.reactivex.Scheduler
import io.reactivex.disposables.Disposable
import io.reactivex.n
import io.reactivex.android.handler.a_2

class RxSourceWrapper<T>(private val source: n<T>, private val observeOn: Boolean) {

    fun getSource(): n<T> = source

    fun getObserveOn(): Boolean = observeOn

    /**
     * When observeOn is false the source is returned unchanged and the scheduler argument is
     * ignored.
     */
    fun observeOnIfNeeded(scheduler: Scheduler = b_2.b()): n<T> {
        return if (observeOn) {
            source.b(scheduler).a(a_2.a())
        } else source
    }

    fun subscribe(onNext: (T) -> Unit, onError: (Throwable) -> Unit, scheduler: Scheduler = b_2.b()): Disposable {
        return observeOnIfNeeded(scheduler).a(onNext, onError)
    }

    companion object {
        /**
         * Wrapped single values use observeOn false, so subscribe applies no scheduler.
         */
        fun <T> of(value: T): RxSourceWrapper<T> {
            return RxSourceWrapper(n.c(value), false)
        }
    }
}
