/*
 * A Predicate singleton that is true only for ResolvedLicense.Locked and false for every other
 * result.
 */
package io.landaria.player

import io.reactivex.functions.Predicate
import io.landaria.player.Datas.enums.ResolvedLicense

internal object LockedLicenseFilter : Predicate<ResolvedLicense> {
    override fun test(t: ResolvedLicense): Boolean {
        return t == ResolvedLicense.Locked
    }
}
