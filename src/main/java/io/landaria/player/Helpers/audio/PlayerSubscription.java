/*
 * Tracks one load request's RxJava subscription and two volatile flags. setSource must be called
 * before subscribe, which subscribes to that source and keeps the Disposable. stop sets stopped
 * and disposes it. cancel only sets cancelled and disposes nothing, so cancellation shows up only
 * through isCancelled.
 */
package io.landaria.player.Helpers.audio;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;
import io.landaria.player.Services.PlayingService;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class PlayerSubscription {
    /**
     * Both flags are volatile so a write on one thread is seen by reads on another.
     */
    private volatile boolean cancelled;
    private volatile boolean stopped;
    private Disposable subscription;
    private final PlayingService.LoadRequest service;
    private Observable<ActionResult> source;

    public final void cancel() {
        this.cancelled = true;
    }

    public final void setSource(Observable<ActionResult> value) {
        this.source = value;
    }

    public final void subscribe(Function1<? super ActionResult, Unit> onNext, Function1<? super Throwable, Unit> onError, Function0<Unit> onComplete) {
        Observable<ActionResult> source = this.source;
        if (source == null) {
            // throw null raises a NullPointerException when subscribe runs before setSource.
            throw null;
        } else {
            // Replaces any earlier Disposable without disposing it.
            subscription = source.subscribe(new ConsumerFunction(onNext), new ConsumerFunction(onError), new ActionRunnable(onComplete));
        }
    }

    public final void stop() {
        this.stopped = true;
        // Disposing ends further onNext, onError and onComplete calls; before subscribe there is
        // nothing to dispose, but stopped is still set.
        Disposable subscription = this.subscription;
        if (subscription != null) {
            subscription.dispose();
        }

    }

    public final boolean isCancelled() {
        return this.cancelled;
    }

    public final PlayingService.LoadRequest getService() {
        return this.service;
    }

    public final boolean isStopped() {
        return this.stopped;
    }

    public PlayerSubscription(PlayingService.LoadRequest service) {
        this.service = service;
    }
}
