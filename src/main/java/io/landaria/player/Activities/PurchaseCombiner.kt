package io.landaria.player.Activities

import io.reactivex.A.c
import io.landaria.player.Apis.models.PriceInfo
import io.landaria.player.Helpers.GooglePlayPurchaseChecker

internal object PurchaseCombiner : c<GooglePlayPurchaseChecker.PurchaseData, PriceInfo, PurchaseState> {
    override fun a(t1: GooglePlayPurchaseChecker.PurchaseData, t2: PriceInfo): PurchaseState {
        return PurchaseState(t2, t1)
    }
}
