package io.landaria.player.Utils

/**
 * Can be passed wherever a (Throwable) -> Unit is expected. It turns the error into text through
 * Errors.getErrorMessage and shows it as a toast.
 */
object ToastErrorHandler : Function1<Throwable, Unit> {

    override fun invoke(p1: Throwable) {
        showToast(p1)
    }

    private fun showToast(e: Throwable) {
        val message = Errors.getErrorMessage(e)

        ToastUtils.show(message)
    }
}
