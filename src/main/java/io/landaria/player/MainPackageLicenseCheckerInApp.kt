/*
 * Turns Google Play purchase data into a license result on MainActivity. The branches are tested
 * in order, so the all-inclusive SKU wins over premium when both are supported.
 */
package io.landaria.player

import io.landaria.player.Datas.enums.ResolvedLicense
import io.landaria.player.Datas.enums.LicenseChecker
import io.landaria.player.Helpers.GooglePlayPurchaseChecker
import io.landaria.player.Helpers.securePreferences
import io.landaria.player.Utils.ToastUtils

internal class MainPackageLicenseCheckerInApp(
        private val checker: MainActivity.MainPackageLicenseChecker,
        private val previousError: String?
) : (GooglePlayPurchaseChecker.PurchaseData) -> Unit {
    override fun invoke(purchaseData: GooglePlayPurchaseChecker.PurchaseData) {
        when {
            // The matched SKU is tracked before the license is resolved. All-inclusive resolves
            // AllInclusive and premium resolves Unlocked.
            purchaseData.isSkuSupported("dropp_all_inclusive") -> {
                MainActivity.getPurchaseChecker(checker.mainActivity).trackSku("dropp_all_inclusive", true)
                checker.mainActivity.onLicenseResolved(ResolvedLicense.AllInclusive)
            }
            purchaseData.isSkuSupported("dropp_premium") -> {
                MainActivity.getPurchaseChecker(checker.mainActivity).trackSku("dropp_premium", true)
                checker.mainActivity.onLicenseResolved(ResolvedLicense.Unlocked)
            }
            // Neither SKU is supported and the player license is not licensed. The code stores
            // "no", resolves Locked, and shows previousError as a toast if it is not null.
            !LicenseChecker.isLicensed(GooglePlayPurchaseChecker.playerLicense) -> {
                securePreferences.set(MainActivity.KEY_IS_LICENSE_EXISTS, "no")
                checker.mainActivity.onLicenseResolved(ResolvedLicense.Locked)
                previousError?.let {
                    ToastUtils.show(it)
                }
            }
            else -> {
                // The player license is licensed but neither SKU is supported, so the store dialog
                // opens and no license is resolved.
                MainActivity.getPurchaseChecker(checker.mainActivity).showStoreDialog(0)
            }
        }
    }
}
