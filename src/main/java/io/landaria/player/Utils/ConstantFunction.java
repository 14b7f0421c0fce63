/*
 * Maps each input, such as a timer tick, to the fixed value given at construction and discards the
 * input itself.
 */
package io.landaria.player.Utils;

final class ConstantFunction<T, R> implements io.reactivex.functions.Function {

    final Object value;

    ConstantFunction(Object value) {
        this.value = value;
    }

    public final T constantValue(Long untilNextResubscribe) {

        return (T) value;
    }

    @Override
    public Object apply(Object o) {
        return constantValue((Long) o);
    }
}
