/*
 * Bridges a Checkout inventory callback to an Rx emitter. Each load emits one PurchaseData
 * wrapping the products and then completes, so the observables from loadSkuDetails finish.
 */
package io.landaria.player.Helpers

import io.reactivex.ObservableEmitter
import org.solovyev.android.checkout.Inventory

internal class PurchasesListener(private val emitter: ObservableEmitter<GooglePlayPurchaseChecker.PurchaseData>) : Inventory.Callback {
    override fun onLoaded(products: Inventory.Products) {
        emitter.onNext(GooglePlayPurchaseChecker.PurchaseData(products))
        emitter.onComplete()
    }
}
