package io.landaria.player.Utils

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

fun <T> Observable<T>.applySchedulers(scheduler: Scheduler = Schedulers.io()): Observable<T> =
        RxUtils.applySchedulers(this, scheduler)

fun Completable.applySchedulers(scheduler: Scheduler = Schedulers.io()): Completable =
        RxUtils.applySchedulers(this, scheduler)

fun <T> Observable<T>.subscribeWithLog(message: String? = null): Disposable = RxUtils.subscribeWithLog(this, message)

fun Completable.subscribeWithLog(message: String? = null): Disposable = RxUtils.subscribeWithLog(this, message)
