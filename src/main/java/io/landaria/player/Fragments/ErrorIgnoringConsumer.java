package io.landaria.player.Fragments;

/**
 * Stateless, so the single INSTANCE is shared by every subscription.
 */
final class ErrorIgnoringConsumer<T> implements io.reactivex.functions.Consumer<Throwable> {

    public static final ErrorIgnoringConsumer INSTANCE = new ErrorIgnoringConsumer();

    ErrorIgnoringConsumer() {
    }

    // errors of the cover reload are deliberately ignored
    @Override
    public final void accept(Throwable e) {
    }

}
