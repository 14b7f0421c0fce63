/*
 * Adapts a Kotlin no-argument function to an RxJava Action; PlayerSubscription uses it for
 * onComplete.
 */
package io.landaria.player.Helpers.audio;

import io.reactivex.functions.Action;

import kotlin.jvm.functions.Function0;

final class ActionRunnable implements Action {

    private final Function0 action;

    ActionRunnable(Function0 action) {
        this.action = action;
    }

    @Override
    public final void run() {
        this.action.invoke();
    }
}
