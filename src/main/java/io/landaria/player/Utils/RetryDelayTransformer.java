/*
 * Builds the output from the shared source in cycles: one item passes at once, later items only
 * restart a delay timer, and when a full delay passes with no new item the cycle ends without
 * emitting and starts again. With a delay of 1s and items at 0s, 0.5s and 2s: the 0s item passes,
 * 0.5s holds the wait until 1.5s, and the 2s item passes.
 */
package io.landaria.player.Utils;

final class RetryDelayTransformer<T, R> implements io.reactivex.functions.Function<io.reactivex.Observable<T>, io.reactivex.ObservableSource<T>> {

    final DelayTransformer delayTransformer;

    RetryDelayTransformer(DelayTransformer transformer) {
        this.delayTransformer = transformer;
    }

    @Override
    public final io.reactivex.Observable<T> apply(io.reactivex.Observable<T> $source) {

        return $source
                .take(1L)
                .concatWith($source
                        .switchMap(new DelayedSourceFunction(this))
                        .take(1L)
                        .ignoreElements())
                .repeatWhen(new ResubscribeTrigger(
                        $source));
    }
}
