/*
 * Combines a Google Play purchase result and price info into one PurchaseState, passing the price
 * info as the first argument.
 */
package io.landaria.player.Activities

import io.reactivex.functions.BiFunction
import io.landaria.player.Apis.models.PriceInfo
import io.landaria.player.Helpers.GooglePlayPurchaseChecker

internal object PurchaseCombiner : BiFunction<GooglePlayPurchaseChecker.PurchaseData, PriceInfo, PurchaseState> {
    override fun apply(t1: GooglePlayPurchaseChecker.PurchaseData, t2: PriceInfo): PurchaseState {
        return PurchaseState(t2, t1)
    }
}
