/*
 * Reacts to each license change: it reads the player license from GooglePlayPurchaseChecker and
 * requires it to count as licensed. Then it stores it on the App instance and posts a
 * license-resolved event on the default EventBus. An unlicensed value throws IllegalStateException
 * inside the callback.
 */
package io.landaria.player.Activities

import androidx.lifecycle.Observer
import io.landaria.player.App
import io.landaria.player.Datas.args.ArgsBuilder
import io.landaria.player.Datas.enums.LicenseChecker
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Helpers.GooglePlayPurchaseChecker
import org.greenrobot.eventbus.EventBus

internal object PlayerActivatedListener : Observer<Unit?> {
    override fun onChanged(value: Unit?) {
        AppLogger.debug("#Billing BuyActivity playerWasActivated")

        val resolved = GooglePlayPurchaseChecker.playerLicense
        if (!LicenseChecker.isLicensed(resolved)) {
            throw IllegalStateException()
        }

        App.instance.license = resolved

        EventBus.getDefault().post(ArgsBuilder(".license_resolved"))
    }
}
