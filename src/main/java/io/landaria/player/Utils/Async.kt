package io.landaria.player.Utils

import android.annotation.SuppressLint
import io.reactivex.E.b_2
import io.reactivex.Scheduler
import io.reactivex.n
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import io.reactivex.android.handler.a_2
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object Async {
    /**
     * A single-thread pool, so database work runs one task at a time in submission order. The
     * thread is created on first access.
     */
    private val dbSchedulerDelegate = lazy { b_2.from(Executors.newFixedThreadPool(1)) }
    val dbScheduler: Scheduler by dbSchedulerDelegate

    private val bitrateSchedulerDelegate =
            lazy { b_2.from(Executors.newSingleThreadExecutor()) }

    val bitrateScheduler: Scheduler by bitrateSchedulerDelegate

    fun <T> applySchedulers(
            source: n<T>,
            scheduler: Scheduler = b_2.b()
    ) = source.b(scheduler)
            .a(a_2.a())

    fun <T> fromCallable(
            callable: Callable<T>,
            scheduler: Scheduler = b_2.b()
    ) = n.b(callable)
            .run { applySchedulers(this, scheduler) }

    @SuppressLint("CheckResult")
    fun <T> createDelayedSubject(delay: Long = 50, action: (T) -> Unit): Subject<T> = PublishSubject.create<T>()
            .also {
                // The subscription is started here and its handle is dropped, which is why the
                // CheckResult lint is suppressed. Nothing in this code can cancel it.
                it.a(delay, TimeUnit.MILLISECONDS)
                        .a(a_2.a())
                        .d(action)
                        .k()
            }
}
