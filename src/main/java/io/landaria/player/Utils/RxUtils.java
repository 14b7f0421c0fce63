/*
 * Rx helpers. applySchedulers runs subscription work on a chosen scheduler, Schedulers.io() by
 * default, and delivers results on the Android main thread. subscribeWithLog subscribes, discards
 * items and can log errors. retryWithDelay composes DelayTransformer. The mask-taking overloads
 * fill in default arguments before delegating.
 */
package io.landaria.player.Utils;

import java.util.concurrent.TimeUnit;

public final class RxUtils {

    public static <T> io.reactivex.Observable<T> applySchedulers(io.reactivex.Observable<T> observable) {
        return applySchedulers(observable, io.reactivex.schedulers.Schedulers.io());
    }

    public static io.reactivex.Completable applySchedulers(io.reactivex.Completable completable) {
        return applySchedulers(completable, io.reactivex.schedulers.Schedulers.io());
    }

    /**
     * With no message, errors are consumed without being logged.
     */
    public static io.reactivex.disposables.Disposable subscribeWithLog(io.reactivex.Completable completable) {
        return subscribeWithLog(completable, (String) null);
    }

    public static <T> io.reactivex.disposables.Disposable subscribeWithLog(io.reactivex.Observable<T> observable) {
        return subscribeWithLog(observable, (String) null);
    }

    /**
     * The scheduler argument goes only to b(); a() always receives io.reactivex.android.schedulers.AndroidSchedulers.mainThread(), so
     * callers choose only the first of the two.
     */
    public static final io.reactivex.Completable applySchedulers(io.reactivex.Completable $this$applySchedulers, io.reactivex.Scheduler scheduler) {

        // subscribeOn puts upstream work on the scheduler; observeOn comes last, so completion and
        // errors reach downstream on the main thread.
        return $this$applySchedulers
                .subscribeOn(scheduler)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    /**
     * Default-argument bridge. Bit 1 of mask means no scheduler was passed, and
     * io.reactivex.schedulers.Schedulers.io() is used instead. obj is ignored.
     */
    public static io.reactivex.Completable applySchedulers(io.reactivex.Completable completable, io.reactivex.Scheduler scheduler, int mask, Object obj) {

        if ((mask & 1) != 0) {
            scheduler = io.reactivex.schedulers.Schedulers.io();
        }

        return applySchedulers(completable, scheduler);
    }

    public static final io.reactivex.disposables.Disposable subscribeWithLog(io.reactivex.Completable $this$subscribeWithLog, String msg) {

        // Supplying an error consumer keeps errors away from RxJava's global handler; they are
        // logged only when msg is non-null and otherwise dropped.
        return $this$subscribeWithLog.subscribe(EmptyAction.EMPTY_ACTION, new io.reactivex.functions.Consumer<Throwable>() {
            @Override
            public final void accept(Throwable throwable) {

                String str = msg;
                if (str != null) {
                    io.landaria.player.Helpers.AppLogger.INSTANCE.error(str, throwable);
                }
            }
        });
    }

    /**
     * Bit 1 of mask means no message was passed, so errors go unlogged; obj is ignored.
     */
    public static io.reactivex.disposables.Disposable subscribeWithLog(io.reactivex.Completable completable, String str, int mask, Object obj) {

        if ((mask & 1) != 0) {
            str = null;
        }

        return subscribeWithLog(completable, str);
    }

    public static final <T> io.reactivex.disposables.Disposable subscribeWithLog(io.reactivex.Observable<T> $this$subscribeWithLog, String msg) {

        // Items go to the shared no-op consumer, and errors follow the same rule as in the
        // Completable version.
        return $this$subscribeWithLog.subscribe(EmptyConsumer.EMPTY_CONSUMER, new io.reactivex.functions.Consumer<Throwable>() {
            @Override
            public final void accept(Throwable throwable) {

                String str = msg;
                if (str != null) {
                    io.landaria.player.Helpers.AppLogger.INSTANCE.error(str, throwable);
                }
            }
        });
    }

    public static io.reactivex.disposables.Disposable subscribeWithLog(io.reactivex.Observable observable, String str, int mask, Object obj) {

        if ((mask & 1) != 0) {
            str = null;
        }

        return subscribeWithLog(observable, str);
    }

    /**
     * Lets one item through, then holds back later items until delay passes without a new one, and
     * repeats until the source ends; see RetryDelayTransformer.
     */
    public static final <T> io.reactivex.Observable<T> retryWithDelay(io.reactivex.Observable<T> $this$retryWithDelay, long delay, TimeUnit unit) {

        return $this$retryWithDelay
                .compose(new DelayTransformer(delay, unit));
    }

    public static final <T> io.reactivex.Observable<T> applySchedulers(io.reactivex.Observable<T> $this$applySchedulers, io.reactivex.Scheduler scheduler) {

        // Uses the same operator order as the Completable version, so items are observed on the
        // main thread whatever scheduler runs the source.
        return $this$applySchedulers
                .subscribeOn(scheduler)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    /**
     * Bit 1 of mask selects Schedulers.io() when no scheduler was given; obj is ignored.
     */
    public static io.reactivex.Observable applySchedulers(io.reactivex.Observable observable, io.reactivex.Scheduler scheduler, int mask, Object obj) {

        if ((mask & 1) != 0) {
            scheduler = io.reactivex.schedulers.Schedulers.io();
        }

        return applySchedulers(observable, scheduler);
    }
}
