/*
 * Classifies the running device into a flag and a level from the SDK version, a vendor check and
 * the Build.DISPLAY string; detect builds the pair and toInt reduces it to 1 or 0 by the flag
 * alone.
 */
package io.landaria.player.Datas.device

import android.os.Build
import io.landaria.player.Utils.VendorUtils

class DeviceRom(val flag: Boolean, val level: Int) {

    fun toInt(): Int {
        return if (flag) 1 else 0
    }

    companion object {
        fun detect(): DeviceRom {
            // Below Lollipop the result is (false, 0); on Lollipop and later, Samsung alone gets
            // level -1, and the listed display names clear the flag.
            val deviceRom = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (VendorUtils.isSamsung()) {
                    DeviceRom(true, -1)
                } else if (Build.DISPLAY != null && (Build.DISPLAY.trim { it <= ' ' }.contains("Mod_KangVip") || Build.DISPLAY.trim { it <= ' ' }.startsWith("Flyme"))) {
                    DeviceRom(false, 0)
                } else if (Build.DISPLAY.trim { it <= ' ' }.startsWith("SCL-L01")) {
                    DeviceRom(false, 0)
                } else {
                    DeviceRom(true, 0)
                }
            } else {
                DeviceRom(false, 0)
            }

            return deviceRom
        }
    }
}
