/*
 * Turns each item into an Observable that waits the delayTransformer's delay and then emits that
 * same item through ConstantFunction. RetryDelayTransformer uses it with switchMap, so a newer
 * item cancels the pending timer.
 */
package io.landaria.player.Utils;

final class DelayedSourceFunction<T, R> implements io.reactivex.functions.Function<T, io.reactivex.ObservableSource<? extends T>> {

    final RetryDelayTransformer retryTransformer;

    DelayedSourceFunction(RetryDelayTransformer retryTransformer) {
        this.retryTransformer = retryTransformer;
    }

    @Override
    public final io.reactivex.Observable<T> apply(T data) {

        DelayTransformer delayTransformer = retryTransformer.delayTransformer;

        return io.reactivex.Observable.timer(
                delayTransformer.delay, delayTransformer.unit)
                .map(new ConstantFunction(data));
    }
}
