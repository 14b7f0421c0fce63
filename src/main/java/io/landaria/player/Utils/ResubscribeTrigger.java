package io.landaria.player.Utils;

final class ResubscribeTrigger<T, R> implements io.reactivex.A.i<io.reactivex.n<Object>, io.reactivex.q<?>> {

    final io.reactivex.n source;

    ResubscribeTrigger(io.reactivex.n source) {
        this.source = source;
    }

    /**
     * source is the same instance RetryDelayTransformer received, not a copy.
     */
    @Override
    public final io.reactivex.n<Object> a(io.reactivex.n<Object> $trigger) {

        return $trigger.b(
                source.f().e());
    }
}
