/*
 * Base activity that, on creation, locks or releases the screen orientation from saved preferences
 * and then forces the locale chosen in preferences onto the default locale and the activity's
 * resources. The companion holds both steps, so they can be applied to any Activity, not only to
 * subclasses.
 */
package io.landaria.player.Activities

import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import io.landaria.player.App
import io.landaria.player.Fragments.PrefFragment
import java.util.Locale

abstract class BaseActivity: AppCompatActivity(){

    val isDestroyedOrFinishing: Boolean
        get() = isDestroyed() || isFinishing

    override fun onCreate(savedInstanceState: Bundle?) {
        // Orientation is requested before super.onCreate and the locale is applied after it.
        // isCreate is left false here, so the stored rotation is only read, never rewritten.
        ActivityHelper.applyOrientation(this)
        super.onCreate(savedInstanceState)

        applyLocale()
    }

    fun applyLocale() {
        ActivityHelper.applyLocale(this)
    }

    /**
     * Derived from the AndroidX lifecycle state rather than from the framework flag.
     */
    override fun isDestroyed(): Boolean {
        return lifecycle.currentState == Lifecycle.State.DESTROYED
    }

    companion object ActivityHelper {


        fun applyLocale(activity: Activity) {
            // A new Configuration carrying only the locale is pushed into the activity's
            // resources. For ToolbarActivity subclasses getResources returns the application
            // resources, so the change lands there.
            val locale = Locale(PrefFragment.getLocale())
            Locale.setDefault(locale)
            val configuration = Configuration()
            configuration.locale = locale

            activity.resources.updateConfiguration(configuration, null)
        }

        // Locks the orientation to the saved display rotation when auto-rotation is disabled
        fun applyOrientation(activity: Activity?, isCreate: Boolean = false) {
            // On API 26 exactly, nothing is changed.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                return
            }
            activity?.apply {
                val disableAutorotate = App.preferences.getBoolean("disable_auto_rotate", false)
                var currentRotation: Int? = null
                // Only a call with isCreate = true stores the current display rotation. Other
                // calls reuse the stored value, defaulting to 0.
                if (isCreate && disableAutorotate) {
                    currentRotation = windowManager.defaultDisplay.rotation
                    App.preferences.edit().putInt("rotation_disable_auto_rotate", currentRotation).apply()
                }
                val rotation = if (disableAutorotate) currentRotation
                        ?: App.preferences.getInt("rotation_disable_auto_rotate", 0) else -1
                // Display rotations 0..3 map to orientations. For example, stored rotation 3 gives
                // REVERSE_LANDSCAPE, while 0 or any unknown value gives PORTRAIT. With the
                // preference off, the orientation is released to UNSPECIFIED.
                requestedOrientation = if (!disableAutorotate) ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED else when (rotation) {
                    1 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    2 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                    3 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                    else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
            }
        }
    }

}
