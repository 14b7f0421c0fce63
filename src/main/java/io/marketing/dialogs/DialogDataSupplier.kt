package io.marketing.dialogs

import android.content.Context
import android.content.Intent

/**
 * What the marketing dialogs learn from the app that shows them.
 */
interface DialogDataSupplier {
    fun getLang(): String

    fun installDay(): Int

    fun isBlocked(packageName: String): Boolean

    fun currentVersion(context: Context): Int

    fun installSource(): String?

    /**
     * -1 while the licence is unknown, 0 when it is locked.
     */
    fun getLicenseState(): Int

    /**
     * 1 skips the dialog, 2 or 3 shows it, anything else shows nothing.
     */
    fun processUserEventResult(userEvents: String?): Int

    fun onRateUnavailable()

    fun canOpen(buttonEvents: String?): Boolean

    fun buildIntent(url: String): Intent
}
