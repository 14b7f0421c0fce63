/*
 * Wraps a Kotlin no-argument function as a Runnable so HandlerUtils can post it inside a Handler
 * message.
 */
package io.landaria.player.Helpers.audio;

import kotlin.jvm.functions.Function0;

final class FunctionRunnable implements Runnable {

    private final Function0 action;

    FunctionRunnable(Function0 action) {
        this.action = action;
    }

    @Override
    public final void run() {
        this.action.invoke();
    }
}
