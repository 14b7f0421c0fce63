/*
 * Decides whether a headset-plug or Bluetooth connection broadcast should start playback, based on
 * two stored preferences, headset on by default and Bluetooth off by default. handlePlay checks,
 * in order, that at least one preference is on, that an intent and action exist and that no call
 * is active, then matches the action against the enabled preference. Playback starts only when the
 * player is not already playing.
 */
package io.landaria.player.Utils

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Build
import io.landaria.player.App
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Services.HeadsetMiniService
import io.landaria.player.Services.PlayingService
import io.landaria.player.ThemeHelper

object HeadsetPlugUtils {

    private fun isBluetoothPlayEnabled() : Boolean {
        return App.preferences.getBoolean(HeadsetMiniService.bluetoothConnectedKey, false)
    }

    private fun isHeadsetPlayEnabled() : Boolean {
        return App.preferences.getBoolean(HeadsetMiniService.headsetPluggedPlayKey, true)
    }

    fun handlePlay(context: Context, intent: Intent?, action: String? = intent?.action) {
        val isPlayOnHeadsetConnection = isHeadsetPlayEnabled()
        val isPlayOnBluetoothConnection = isBluetoothPlayEnabled()
        if (!isPlayOnHeadsetConnection && !isPlayOnBluetoothConnection) {
            return
        }

        if (intent == null || action == null) {
            return
        }

        if (SystemUtils.isInCall(context)) {
            return
        }

        // When isDarkTheme reports true a bare .play broadcast is sent; otherwise PlayingService
        // gets the .play action, started as a foreground service from API 26, where background
        // service starts are restricted.
        fun startPlayback() {
            if (!PlayingService.isPlaying) {
                if (ThemeHelper.isDarkTheme()) {
                    context.sendBroadcast(Intent(".play"))
                } else {
                    val playIntent = Intent(context, PlayingService::class.java).setAction(".play")
                    if (Build.VERSION.SDK_INT >= 26) {
                        context.startForegroundService(playIntent)
                    } else {
                        context.startService(playIntent)
                    }
                }
            }
        }

        if (isPlayOnHeadsetConnection && action == AudioManager.ACTION_HEADSET_PLUG) {
            // A state of 1 means plugged in; unplug events and a missing extra, which defaults to
            // 0, do nothing.
            val state = intent.getIntExtra("state", 0)
            AppLogger.debug("#HeadsetPlugUtils handle headset connect, state = $state")
            if (state == 1) {
                startPlayback()
            }
        } else if (isPlayOnBluetoothConnection && action == BluetoothDevice.ACTION_ACL_CONNECTED) {
            AppLogger.debug("#HeadsetPlugUtils handle bluetooth connect")

            startPlayback()
        }
    }
}
