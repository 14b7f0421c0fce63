/*
 * Wraps a Kotlin function as an RxJava Consumer and passes each ResolvedLicense to it unchanged.
 */
package io.landaria.player

import io.reactivex.functions.Consumer
import io.landaria.player.Datas.enums.ResolvedLicense

internal class LicenseResultConsumer(private val onResult: (ResolvedLicense) -> Unit) : Consumer<ResolvedLicense> {
    override fun accept(t: ResolvedLicense) {
        onResult(t)
    }
}
