package io.landaria.player.Datas.listeners

import io.landaria.player.Datas.enums.ResolvedLicense

/**
 * What the main screen tells its current list page.
 */
interface OnActivityEventListener {
    fun onLicenseResolved(license: ResolvedLicense)
    fun onStateChanged(first: Boolean?, second: Boolean?)
    fun onPositionChanged(first: Int, second: Int)
    fun onActivated()
    fun onDeactivated()
    fun onBackPressed(): Boolean
    fun isBusy(): Boolean
    fun navigateBack(): Boolean
}
