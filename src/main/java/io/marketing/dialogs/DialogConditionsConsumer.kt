/*
 * Logs, then hands the loaded dialog list to the given callback; loadDialogs uses it as its
 * success handler.
 */
package io.marketing.dialogs

import android.util.Log
import io.reactivex.functions.Consumer

internal class DialogConditionsConsumer (private val callback: (ArrayList<MarketingDialogData>) -> Unit) : Consumer<ArrayList<MarketingDialogData>> {

    override fun accept(data: ArrayList<MarketingDialogData>) {
        Log.e("marketing_dialog", "checkDialogConditions")
        callback(data)
    }
}
