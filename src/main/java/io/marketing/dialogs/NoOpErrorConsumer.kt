/*
 * Drops errors silently; used for the rating upload in showRateDialog.
 */
package io.marketing.dialogs

import io.reactivex.functions.Consumer

internal object NoOpErrorConsumer : Consumer<Throwable> {
    override fun accept(throwable: Throwable?) {
        // do nothing
    }
}
