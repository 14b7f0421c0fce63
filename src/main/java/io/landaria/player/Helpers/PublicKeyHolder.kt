/*
 * Supplies the public key for the Billing configuration; all other settings keep
 * DefaultConfiguration behaviour.
 */
package io.landaria.player.Helpers

import org.solovyev.android.checkout.Billing

internal class PublicKeyHolder : Billing.DefaultConfiguration() {
    override fun getPublicKey(): String {
        return "YOUR_BASE64_PUBLIC_KEY"
    }
}
