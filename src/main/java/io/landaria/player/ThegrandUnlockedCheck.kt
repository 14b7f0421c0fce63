/*
 * Reports whether the secure preference keyed "thegrand" plus AbsMainActivity.licenseKeySuffix
 * holds exactly "ok".
 */
package io.landaria.player

import io.landaria.player.Helpers.securePreferences

internal object ThegrandUnlockedCheck : () -> Boolean {
    override fun invoke(): Boolean {
        return isThegrandUnlocked()
    }

    fun isThegrandUnlocked() = "ok" == securePreferences.get("thegrand" + AbsMainActivity.licenseKeySuffix)
}
