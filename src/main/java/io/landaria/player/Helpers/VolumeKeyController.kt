/*
 * Handles hardware volume keys for the music stream. Callers forward onKeyDown, onKeyLongPress and
 * onKeyUp to it. With the "onlongvolume" preference off, each key-down changes the volume by one
 * step. With it on, key-down only starts tracking: a long press calls onVolumeDown or onVolumeUp,
 * and a short press changes the volume on key-up. The handled flag, shared by all three methods,
 * stops key-up from adjusting again after key-down or a long press already acted.
 */
package io.landaria.player.Helpers

import android.content.Context
import android.media.AudioManager
import android.view.KeyEvent
import io.landaria.player.App

class VolumeKeyController(
    private val callbacks: VolumeCallbacks,
    context: Context
) {

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * Set whenever key-down or a long press has acted; the next key-up clears it instead of
     * adjusting.
     */
    private var handled = false

    /**
     * Read on every press, so a change to the preference takes effect immediately.
     */
    private val isLongVolumeEnabled: Boolean
        get() = App.preferences.getBoolean("onlongvolume", false)

    private fun adjustVolume(value: Int) {
        try {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, value, AudioManager.FLAG_SHOW_UI)
            // The callback receives the direction (-1 or 1), not the resulting volume level.
            callbacks.setVolume(value)
        } catch (e: SecurityException) {
            AppLogger.error(e)
        }
    }

    fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                if (isLongVolumeEnabled) {
                    // Tracking must be started here, or onKeyLongPress is never delivered for this
                    // key.
                    event.startTracking()
                } else {
                    adjustVolume(-1)
                    handled = true
                }
                return true
            }
            KeyEvent.KEYCODE_VOLUME_UP -> {
                if (isLongVolumeEnabled) {
                    event.startTracking()
                } else {
                    adjustVolume(1)
                    handled = true
                }
                return true
            }
        }
        return false
    }

    fun onKeyLongPress(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                handled = true
                callbacks.onVolumeDown()
                return true
            }
            KeyEvent.KEYCODE_VOLUME_UP -> {
                handled = true
                callbacks.onVolumeUp()
                return true
            }
        }
        return false
    }

    fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                // Example with long volume on: a short press leaves handled false, so key-up
                // lowers the volume by one step. After a long press, handled is true, so key-up
                // only resets it.
                if (!handled) adjustVolume(-1) else handled = false
                return true
            }
            KeyEvent.KEYCODE_VOLUME_UP -> {
                if (!handled) adjustVolume(1) else handled = false
                return true
            }
        }
        return false
    }

    interface VolumeCallbacks {
        fun onVolumeDown()
        fun setVolume(value: Int)
        fun onVolumeUp()
    }
}
