/*
 * Supplies a device identifier that is made once and then read back from App.preferences under
 * "device_id". Below Android Q, when ANDROID_ID is empty and READ_PHONE_STATE is granted, it is a
 * name-based UUID built from the telephony identifier, so it repeats for the same hardware.
 * Otherwise it is a random UUID. Errors while reading telephony go to CrashReporter, and the
 * random UUID is used instead.
 */
package io.landaria.player.Utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import io.landaria.player.App
import java.nio.charset.Charset
import java.util.UUID

val androidId: String? get() = Settings.Secure.getString(
        App.instance.contentResolver,
        Settings.Secure.ANDROID_ID
)

val deviceId: String get() {
    val prefs = App.preferences

    val exists = prefs.getString("device_id", null)

    if (exists != null) return exists

    var deviceId: String? = null
    val androidId = androidId
    try {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
            && TextUtils.isEmpty(androidId)
            && androidx.core.content.ContextCompat.checkSelfPermission(
                    App.instance,
                    Manifest.permission.READ_PHONE_STATE
                ) == PackageManager.PERMISSION_GRANTED) {
            val telephonyManager = App.instance.getSystemService(
                    Context.TELEPHONY_SERVICE) as TelephonyManager
            val deviceToken = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                telephonyManager.imei else telephonyManager.deviceId

            if (deviceToken != null) {
                deviceId = UUID.nameUUIDFromBytes(deviceToken.toByteArray(Charset.forName("utf8"))).toString()
            }
        }
    } catch (e: Exception) {
        CrashReporter.recordException(e)
    }
    if (deviceId == null) {
        deviceId = UUID.randomUUID().toString()
    }

    // Persisted so that later calls return this value through the early exit above.
    App.preferences.edit().putString("device_id", deviceId).apply()

    return deviceId!!
}
