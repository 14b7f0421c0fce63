package io.landaria.player.Utils;

final class RetryDelayTransformer<T, R> implements io.reactivex.A.i<io.reactivex.n<T>, io.reactivex.q<R>> {

    final DelayTransformer delayTransformer;

    RetryDelayTransformer(DelayTransformer transformer) {
        this.delayTransformer = transformer;
    }

    /**
     * $source is used three times: directly, through DelayedSourceFunction, and inside
     * ResubscribeTrigger. All three uses share the same instance.
     */
    @Override
    public final io.reactivex.n<T> a(io.reactivex.n<T> $source) {

        return $source
                .b(1L)
                .a($source
                        .h(new DelayedSourceFunction(this))
                        .b(1L)
                        .f())
                .g(new ResubscribeTrigger(
                        $source));
    }
}
