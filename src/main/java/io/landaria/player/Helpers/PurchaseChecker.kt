package io.landaria.player.Helpers

import org.solovyev.android.checkout.Inventory

// The all-inclusive purchase unlocks every item
fun isPurchased(purchases: Inventory.Product, sku: String) =
        (sku != "dropp_all_inclusive" && purchases.isPurchased(sku))
                || purchases.isPurchased("dropp_all_inclusive")
