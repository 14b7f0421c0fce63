package io.landaria.player.Helpers

import org.solovyev.android.checkout.s

// The all-inclusive purchase unlocks every item
fun isPurchased(purchases: s.b_2, sku: String) =
        (sku != "dropp_all_inclusive" && purchases.b(sku))
                || purchases.b("dropp_all_inclusive")
