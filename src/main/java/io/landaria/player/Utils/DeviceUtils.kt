package io.landaria.player.Utils

import android.content.res.Resources

object DeviceUtils {
    /**
     * Whether the platform lets windows draw a translucent status bar (the framework's
     * config_enableTranslucentDecor).
     */
    fun hasTranslucentStatusBar(): Boolean {
        val resources = Resources.getSystem()
        val id = resources.getIdentifier("config_enableTranslucentDecor", "bool", "android")
        return id != 0 && resources.getBoolean(id)
    }
}
