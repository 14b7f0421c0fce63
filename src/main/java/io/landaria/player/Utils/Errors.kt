/*
 * Turns any Throwable into user-facing text: an HTTP error body, a localized connectivity or
 * timeout string, or the exception message, with a localized unknown-error string as the last
 * fallback; it also forwards exceptions to Crashlytics.
 */
package io.landaria.player.Utils

import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.dropp.player.R
import retrofit2.HttpException
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeoutException

object Errors {

    private val toastErrorHandlerDelegate = lazy { ToastErrorHandler }
    val toastErrorHandler: ToastErrorHandler by toastErrorHandlerDelegate

    private var internalErrorMessage = "Internal server error. Sorry 🥺"

    fun getErrorMessage(e: Throwable): String {
        val result = when (e) {
            is HttpException -> {
                try {
                    // Prefers text taken from the HTTP error through
                    // response()/errorBody()/string(). Falls back to the exception message when
                    // any step yields null or reading throws IOException.
                    e.response()?.errorBody()?.let {
                        // An empty error body yields an empty string, which is returned as is
                        // rather than replaced by a fallback.
                        it.string()
                    } ?: e.message
                } catch (ex: IOException) {
                    e.message
                }
            }
            is UnknownHostException -> {
                ThemeUtils.getString(R.string.check_internet)
            }
            is SocketTimeoutException, is TimeoutException -> {
                ThemeUtils.getString(R.string.error_timeout)
                        .also { e.message?.length }
            }
            else -> {
                // A message containing the fixed API address returns internalErrorMessage
                // directly, bypassing the null fallback at the end.
                e.message?.let { msg ->
                    if (msg.contains("https://api-host.example/api/")) {
                        return internalErrorMessage
                    }
                }

                e.message
            }
        }

        // Only a null result, such as an exception with no message, reaches the unknown-error
        // string.
        return result ?: (ThemeUtils.getString(R.string.error_unknown))
    }

    fun reportError(e: Throwable) {
        // Records the exception as a non-fatal report without rethrowing it.
        FirebaseCrashlytics.getInstance().recordException(e)
    }
}
