/*
 * Picks how to check for updates when the views start. A consumed cached update flag calls
 * checkUpdates(true) at once.
 */
package io.landaria.player

import io.landaria.player.Helpers.InstallApkHelper
import io.landaria.player.Fragments.local.PreferenceActionsKt.runThrottled
import io.marketing.dialogs.MarketingDialogUtils

internal class InitViewsRunnable(val activity: MainActivity) : Runnable {
    override fun run() {
        if (InstallApkHelper.consumeCachedUpdateFlag()) {
            activity.checkUpdates(true)
        } else {
            // Otherwise checkUpdates(false) is passed to runThrottled under this key, with
            // MarketingDialogUtils.dayMillis as the interval.
            runThrottled({
                activity.checkUpdates(false)
            }, "check_player_version_and_themes", MarketingDialogUtils.dayMillis.toLong())
        }
    }
}
