/*
 * Passes each completion signal on as a resubscribe request until the shared source terminates,
 * which ends RetryDelayTransformer's repeat cycle.
 */
package io.landaria.player.Utils;

final class ResubscribeTrigger<T, R> implements io.reactivex.functions.Function<io.reactivex.Observable<Object>, io.reactivex.ObservableSource<?>> {

    final io.reactivex.Observable source;

    ResubscribeTrigger(io.reactivex.Observable source) {
        this.source = source;
    }

    @Override
    public final io.reactivex.Observable<Object> apply(io.reactivex.Observable<Object> $trigger) {

        return $trigger.takeUntil(
                source.ignoreElements().toObservable());
    }
}
