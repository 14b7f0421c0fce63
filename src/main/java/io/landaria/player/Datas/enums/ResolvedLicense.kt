package io.landaria.player.Datas.enums

/**
 * The player's licence as the purchase check or activation resolved it. The ordinal is stored, so
 * the order stays.
 */
enum class ResolvedLicense {
    Locked,
    Unlocked,
    AllInclusive
}
