/*
 * Static helpers that check whether an activity has back stack entries and whether the stored
 * license status is "ok".
 */
package io.landaria.player

import androidx.fragment.app.FragmentActivity
import io.landaria.player.Helpers.SecurePreferences

object FragmentStackHelper {
    /**
     * A null activity counts as zero entries, so the result is false.
     */
    @JvmStatic
    fun hasBackStackEntries(activity: FragmentActivity?): Boolean = (activity?.supportFragmentManager?.backStackEntryCount ?: 0) > 0

    @JvmStatic
    fun isLicenseStored(preferences: SecurePreferences) = "ok" == preferences.get(MainActivity.KEY_LICENSE_STATUS)
}
