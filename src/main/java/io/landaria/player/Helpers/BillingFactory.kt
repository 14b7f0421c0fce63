/*
 * Builds the shared Billing object from the application instance and PublicKeyHolder's
 * configuration.
 */
package io.landaria.player.Helpers

import io.landaria.player.App
import org.solovyev.android.checkout.Billing

internal object BillingFactory : () -> Billing {
    override fun invoke(): Billing {
        return Billing(App.instance, PublicKeyHolder())
    }
}
