/*
 * An RxJava error consumer that drops every Throwable it receives.
 */
package io.landaria.player.Activities

import io.reactivex.functions.Consumer

internal object ErrorIgnoringConsumer: Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        // Errors are deliberately ignored
    }
}
