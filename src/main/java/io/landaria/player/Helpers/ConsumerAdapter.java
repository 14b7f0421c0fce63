/*
 * Adapts a Kotlin Function1 to an RxJava Consumer, passing each accepted value straight to the
 * callback and discarding the result.
 */
package io.landaria.player.Helpers;

import io.reactivex.functions.Consumer;

import kotlin.jvm.functions.Function1;

final class ConsumerAdapter implements Consumer {
    private final Function1 callback;

    ConsumerAdapter(Function1 callback) {
        this.callback = callback;
    }

    @Override
    public final void accept(Object value) {
        this.callback.invoke(value);
    }
}
