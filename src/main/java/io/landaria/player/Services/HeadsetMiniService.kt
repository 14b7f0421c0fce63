/*
 * Keeps a broadcast receiver alive that hands headset-plug and Bluetooth-connection events to
 * HeadsetPlugUtils.handlePlay. The receiver is registered in onCreate only if one of the two
 * autoplay settings is on, and unregistered in onDestroy. START_STICKY asks the system to recreate
 * the service after it is killed.
 */
package io.landaria.player.Services

import android.app.Service
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import io.landaria.player.App
import io.landaria.player.Utils.HeadsetPlugUtils

class HeadsetMiniService : Service() {
    /**
     * False until the first headset broadcast after registration has been seen.
     */
    private var headsetPending = false
    private var headsetReceiver : BroadcastReceiver? = null

    override fun onBind(intent: Intent): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        registerHeadsetReceiver()
    }

    override fun onDestroy() {
        super.onDestroy()
        headsetReceiver?.let(::unregisterReceiver)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) = START_STICKY

    private fun registerHeadsetReceiver() {
        val isHeadsetEnabled = App.preferences.getBoolean(headsetPluggedPlayKey, true)
        val isBluetoothEnabled = App.preferences.getBoolean(bluetoothConnectedKey, false)
        // With both settings off no receiver is created, and the service stays idle.
        if (!isHeadsetEnabled && !isBluetoothEnabled) return

        headsetPending = false
        headsetReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                // The first headset broadcast after registering is skipped
                if (intent?.action == Intent.ACTION_HEADSET_PLUG && !headsetPending) {
                    // ACTION_HEADSET_PLUG is a sticky broadcast, so registering delivers the
                    // current plug state at once, and this flag swallows that delivery. Bluetooth
                    // connection events are never skipped.
                    headsetPending = true
                } else {
                    HeadsetPlugUtils.handlePlay(context, intent)
                }
            }
        }
        val intentFilter = IntentFilter()
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG)
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
        registerReceiver(headsetReceiver, intentFilter)
    }


    companion object {
        val headsetPluggedPlayKey = "headsetpluggedplay"
        val bluetoothConnectedKey = "bluetoothcon"
    }
}
