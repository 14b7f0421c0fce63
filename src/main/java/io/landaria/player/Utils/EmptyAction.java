package io.landaria.player.Utils;

/**
 * The completion action that does nothing (RxUtils.subscribeWithLog ignores completion): RxJava's own.
 */
final class EmptyAction {

    static final io.reactivex.functions.Action EMPTY_ACTION = io.reactivex.internal.functions.Functions.EMPTY_ACTION;

    private EmptyAction() {
    }
}
