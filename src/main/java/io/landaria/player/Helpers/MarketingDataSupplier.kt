package io.landaria.player.Helpers

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import io.landaria.player.App
import io.landaria.player.Fragments.PrefFragment
import io.marketing.dialogs.DialogDataSupplier
import io.marketing.dialogs.MarketingDialogUtils

/**
 * The player's side of the marketing dialogs: language, licence, install facts and the links its
 * buttons open.
 */
class MarketingDataSupplier(private val activity: Activity) : DialogDataSupplier {
    override fun getLang(): String = PrefFragment.languageCode

    override fun installDay(): Int = MarketingDialogUtils.daysSinceFirstOpen(App.preferences)

    override fun isBlocked(packageName: String): Boolean = false

    override fun currentVersion(context: Context): Int = MarketingDialogUtils.getVersionCode(context)

    override fun installSource(): String? = activity.packageManager.getInstallerPackageName(activity.packageName)

    // The licence resolved in this run, else the one the last purchase check stored
    override fun getLicenseState(): Int = (App.instance.license ?: GooglePlayPurchaseChecker.playerLicense).ordinal

    override fun processUserEventResult(userEvents: String?): Int = if (userEvents.isNullOrEmpty()) 2 else 1

    override fun onRateUnavailable() {
        AppLogger.verbose("marketing: rating dialog not due")
    }

    /**
     * Button events are links into the player itself, such as a store item.
     */
    override fun canOpen(buttonEvents: String?): Boolean {
        if (buttonEvents.isNullOrEmpty()) return false
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(buttonEvents)).setPackage(activity.packageName)
        if (intent.resolveActivity(activity.packageManager) == null) return false
        activity.startActivity(intent)
        return true
    }

    override fun buildIntent(url: String): Intent = MarketingDialogUtils.createViewIntent(url)
}
