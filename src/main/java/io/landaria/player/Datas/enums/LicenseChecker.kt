package io.landaria.player.Datas.enums

object LicenseChecker {
    /**
     * Only a resolved paid licence counts; Locked and a licence not yet resolved (null) do not.
     */
    @JvmStatic
    fun isLicensed(license: ResolvedLicense?) =
            license == ResolvedLicense.Unlocked || license == ResolvedLicense.AllInclusive
}
