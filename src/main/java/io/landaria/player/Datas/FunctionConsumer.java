package io.landaria.player.Datas;

/**
 * Forwards every value given to accept() straight to the wrapped function.
 */
final class FunctionConsumer implements io.reactivex.functions.Consumer {
    private final kotlin.jvm.functions.Function1 consumer;

    FunctionConsumer(kotlin.jvm.functions.Function1 consumer) {
        this.consumer = consumer;
    }

    @Override
    public final void accept(Object value) {
        this.consumer.invoke(value);
    }
}
