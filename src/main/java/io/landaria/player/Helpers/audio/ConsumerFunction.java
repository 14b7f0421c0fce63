/*
 * Adapts a Kotlin one-argument function to an RxJava Consumer; PlayerSubscription wraps both
 * onNext and onError this way.
 */
package io.landaria.player.Helpers.audio;

import io.reactivex.functions.Consumer;

import kotlin.jvm.functions.Function1;

final class ConsumerFunction implements Consumer {

    private final Function1 consumer;

    ConsumerFunction(Function1 consumer) {
        this.consumer = consumer;
    }

    @Override
    public final void accept(Object value) {
        this.consumer.invoke(value);
    }
}
