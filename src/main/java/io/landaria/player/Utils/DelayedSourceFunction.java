package io.landaria.player.Utils;

final class DelayedSourceFunction<T, R> implements io.reactivex.A.i<T, io.reactivex.q<? extends R>> {

    final RetryDelayTransformer retryTransformer;

    DelayedSourceFunction(RetryDelayTransformer retryTransformer) {
        this.retryTransformer = retryTransformer;
    }

    /**
     * n.c is built from the captured delay and unit. Each value it emits is replaced by data
     * through ConstantFunction.
     */
    @Override
    public final io.reactivex.n<T> a(T data) {

        DelayTransformer delayTransformer = retryTransformer.delayTransformer;

        return io.reactivex.n.c(
                delayTransformer.delay, delayTransformer.unit)
                .d(new ConstantFunction(data));
    }
}
