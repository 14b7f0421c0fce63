package io.landaria.player.Datas;

/**
 * Forwards every value given to a() straight to the wrapped function.
 */
final class FunctionConsumer implements io.reactivex.A.g_2 {
    private final kotlin.jvm.b.l consumer;

    FunctionConsumer(kotlin.jvm.b.l consumer) {
        this.consumer = consumer;
    }

    @Override
    public final void a(Object value) {
        this.consumer.a(value);
    }
}
