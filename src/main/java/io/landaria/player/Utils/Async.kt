/*
 * Supplies RxJava scheduling helpers: two lazily built single-thread schedulers that run their
 * work one task at a time, a wrapper that subscribes a source on a background scheduler and
 * delivers items on the Android main thread, and a subject whose items reach a callback after a
 * delay.
 */
package io.landaria.player.Utils

import android.annotation.SuppressLint
import io.reactivex.schedulers.Schedulers
import io.reactivex.Scheduler
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object Async {
    /**
     * The pool has one thread, so tasks on this scheduler run in submission order; the executor is
     * created only on first access.
     */
    private val dbSchedulerDelegate = lazy { Schedulers.from(Executors.newFixedThreadPool(1)) }
    val dbScheduler: Scheduler by dbSchedulerDelegate

    private val bitrateSchedulerDelegate =
            lazy { Schedulers.from(Executors.newSingleThreadExecutor()) }

    val bitrateScheduler: Scheduler by bitrateSchedulerDelegate

    fun <T> applySchedulers(
            source: Observable<T>,
            scheduler: Scheduler = Schedulers.io()
    ) = source.subscribeOn(scheduler)
            .observeOn(AndroidSchedulers.mainThread())

    fun <T> fromCallable(
            callable: Callable<T>,
            scheduler: Scheduler = Schedulers.io()
    ) = Observable.fromCallable(callable)
            .run { applySchedulers(this, scheduler) }

    /**
     * Each value pushed into the returned subject reaches action on the main thread delay
     * milliseconds later, 50 by default; the inner subscription is not kept.
     */
    @SuppressLint("CheckResult")
    fun <T> createDelayedSubject(delay: Long = 50, action: (T) -> Unit): Subject<T> = PublishSubject.create<T>()
            .also {
                it.delay(delay, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext(action)
                        .subscribe()
            }
}
