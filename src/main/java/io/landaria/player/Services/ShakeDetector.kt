/*
 * Detects shakes from the accelerometer and calls callback when one passes a sensitivity
 * threshold. The "sensor_value" preference gates listening: 0 leaves the sensor unregistered. A
 * non-null sensorManager marks that the listener is registered. reload rereads the preference and
 * then registers or unregisters to match. Each event adds the change in acceleration magnitude to
 * a decaying sum, and a shake fires only when the sum exceeds the threshold and more than 500 ms
 * have passed since the last shake.
 */
package io.landaria.player.Services

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock

import io.landaria.player.App
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.MainActivity

class ShakeDetector(private val context: Context, private val callback: () -> Unit) : SensorEventListener {

    private var sensitivity = App.preferences.getInt("sensor_value", 0)
    private var sensorManager : SensorManager ?= null

    fun reloadSensitivity() {
        sensitivity = App.preferences.getInt("sensor_value", 0)
    }

    fun reload() {
        reloadSensitivity()
        updateListening()
    }

    fun updateListening() {
        val enabled = sensitivity != 0
        // Registers only once: a second call while enabled finds sensorManager set and does
        // nothing.
        if (enabled && sensorManager == null) {
            sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
            sensorManager!!.registerListener(this, sensorManager!!.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_UI)
        } else if (!enabled && sensorManager != null)
            stopListening()
    }

    fun stopListening() {
        if (sensorManager != null) {
            sensorManager!!.unregisterListener(this)
            sensorManager = null
        }
    }

    private var lastShakeTime : Long = 0
    private var previousSmoothed = 0.0
    /**
     * Starts at gravity, so a device at rest gives a difference near 0 on its first event.
     */
    private var lastAccel = SensorManager.GRAVITY_EARTH.toDouble()

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    override fun onSensorChanged(event: SensorEvent) {
        // Events are ignored unless the activity is in the foreground or the service is running.
        if (!MainActivity.isInForeground() && !PlayingService.isRunning) return

        val x = event.values[0].toDouble()
        val y = event.values[1].toDouble()
        val z = event.values[2].toDouble()

        val currentAccel = Math.sqrt(x * x + y * y + z * z)
        val difference = currentAccel - lastAccel
        lastAccel = currentAccel

        // Each step keeps 90% of the previous sum and adds the new change, so steady gravity adds
        // nothing and single spikes fade.
        previousSmoothed = 0.9f * previousSmoothed + difference

        // Higher sensitivity lowers the threshold
        val threshold: Double = (11 - sensitivity) * 3.0
        // Example: sensitivity 5 gives (11 - 5) * 3 = 18, and sensitivity 10 gives 3.
        if (previousSmoothed > threshold) {
            AppLogger.verbose("sensor: threshold = $previousSmoothed")
            val currentShakeTime = SystemClock.elapsedRealtime()
            if (currentShakeTime - lastShakeTime > 500) {
                lastShakeTime = currentShakeTime
                callback()
            }
        }
    }
}
