/*
 * Switches status bar icons between light and dark modes across device types. The companion picks
 * one strategy when it first initializes. MIUI devices at API 23 or higher set both the standard
 * SYSTEM_UI_FLAG_LIGHT_STATUS_BAR and MIUI's extra flag, while MIUI devices below 23 use only the
 * extra flag. Other devices at API 23 or higher use only the standard flag, and older ones get
 * null, which makes setLightStatusBar do nothing. Any exception thrown by a strategy is passed to
 * CrashReporter.ignore.
 */
package io.landaria.player.Helpers

import android.os.Build
import android.view.View
import android.view.Window
import io.landaria.player.Utils.CrashReporter
import io.landaria.player.Utils.VendorUtils

class StatusBarHelper {

    private interface StatusBarStrategy {
        fun setLightStatusBar(window: Window, dark: Boolean)
    }

    private open class MarshmallowStatusBarStrategy : StatusBarStrategy {
        override fun setLightStatusBar(window: Window, dark: Boolean) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // When dark is true the flag is ORed in. When it is false only that bit is
                // cleared, so other visibility flags stay as they were.
                window.decorView.systemUiVisibility = if (dark)
                    window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                else
                    window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            }
        }
    }

    // MIUI exposes its own dark status bar flag, reachable only through reflection
    private class MiuiStatusBarStrategy : StatusBarStrategy {
        override fun setLightStatusBar(window: Window, dark: Boolean) {
            // Reflection failures are swallowed here, so callers see no error from this strategy.
            try {
                val clazz = window::class.java
                val layoutParams = Class.forName("android.view.MiuiWindowManager\$LayoutParams")
                val darkModeFlag = layoutParams
                        .getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE").get(null)
                val extraFlagField = clazz.getMethod("setExtraFlags", Int::class.java, Int::class.java)
                extraFlagField.invoke(window, if (dark) darkModeFlag else 0, darkModeFlag)
            } catch (ignored: Exception) {
            }

        }
    }

    companion object {
        private val strategy = when {
            VendorUtils.isMiui() -> when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ->
                    object : MarshmallowStatusBarStrategy() {
                        private val miuiStrategy = MiuiStatusBarStrategy()

                        override fun setLightStatusBar(window: Window, dark: Boolean) {
                            super.setLightStatusBar(window, dark)
                            miuiStrategy.setLightStatusBar(window, dark)
                        }

                    }
                else -> MiuiStatusBarStrategy()
            }
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> MarshmallowStatusBarStrategy()
            else -> null
        }


        fun setLightStatusBar(window: Window, dark: Boolean) {
            try {
                strategy?.setLightStatusBar(window, dark)
            } catch (e: Exception) {
                CrashReporter.ignore(e)
            }
        }

    }
}
