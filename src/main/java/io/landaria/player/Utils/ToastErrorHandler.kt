/*
 * Shows Errors.getErrorMessage text as a toast, usable both as a Kotlin function and an RxJava
 * error Consumer.
 */
package io.landaria.player.Utils

import io.reactivex.functions.Consumer

object ToastErrorHandler : Function1<Throwable, Unit>, Consumer<Throwable> {

    override fun invoke(p1: Throwable) {
        showToast(p1)
    }

    override fun accept(t: Throwable) = invoke(t)

    private fun showToast(e: Throwable) {
        val message = Errors.getErrorMessage(e)

        ToastUtils.show(message)
    }
}
