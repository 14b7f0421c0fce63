/*
 * Detects device vendors. HTC and Samsung are found by a case-insensitive match on
 * Build.MANUFACTURER, and MIUI by reading system properties.
 */
package io.landaria.player.Utils

import android.annotation.SuppressLint
import android.os.Build

object VendorUtils {
    private val MIUI_VERSION_CODE_PROP = "ro.miui.ui.version.code"
    private val MIUI_VERSION_NAME_PROP = "ro.miui.ui.version.name"
    private val MIUI_STORAGE_PROP = "ro.miui.internal.storage"

    fun isHtc(): Boolean {
        return "htc".equals(Build.MANUFACTURER, ignoreCase = true)
    }

    @SuppressLint("PrivateApi")
    fun isMiui(): Boolean {
        // SystemProperties.get is called by reflection for each MIUI property. A non-empty value
        // for any of them means MIUI, and any reflection error gives false.
        try {
            with(Class.forName("android.os.SystemProperties")) {
                val get = getMethod("get", String::class.java)
                return arrayOf(MIUI_VERSION_CODE_PROP, MIUI_VERSION_NAME_PROP, MIUI_STORAGE_PROP)
                    .any {
                        val result = get.invoke(null, it) as String
                        result.isNotEmpty()
                    }
            }
        } catch (e: Exception) {
            return false
        }
    }

    fun isSamsung(): Boolean = "samsung".equals(Build.MANUFACTURER, ignoreCase = true)
}
