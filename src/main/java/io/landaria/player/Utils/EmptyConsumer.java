/*
 * A shared no-op item consumer; subscribeWithLog uses it to discard Observable items.
 */
package io.landaria.player.Utils;

final class EmptyConsumer<T> implements io.reactivex.functions.Consumer<T> {

    public static final EmptyConsumer EMPTY_CONSUMER = new EmptyConsumer();

    @Override
    public final void accept(T t) {

    }
}
