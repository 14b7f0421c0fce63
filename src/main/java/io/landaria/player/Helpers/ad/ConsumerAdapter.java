/*
 * Adapts a Kotlin one-argument function to an RxJava Consumer, passing each value to it and
 * discarding the result.
 */
package io.landaria.player.Helpers.ad;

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
