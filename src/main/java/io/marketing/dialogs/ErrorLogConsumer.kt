/*
 * Logs any error from loading marketing data, without rethrowing or recovering.
 */
package io.marketing.dialogs

import android.util.Log
import io.reactivex.functions.Consumer

internal object ErrorLogConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        Log.e("marketing_dialog", "error getting marketing data", t)
    }
}
