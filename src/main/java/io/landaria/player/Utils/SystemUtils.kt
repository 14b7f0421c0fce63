/*
 * Stateless helpers for formatting durations, reading device, call and network state, and setting
 * a ringtone. The formatting helpers are pure arithmetic. The rest query system services through
 * the given Context or App.instance, and setAsRingtone chains SetRingtoneTask and
 * ShowRingtoneToast into a Completable.
 */
package io.landaria.player.Utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.telephony.TelephonyManager
import io.reactivex.Completable
import io.landaria.player.App
import io.landaria.player.Datas.main.LocalAudio

object SystemUtils {

    /**
     * Formats seconds as m:ss or h:mm:ss, padding minutes but not hours: 3725 gives 1:02:05 and 65
     * gives 01:05.
     */
    fun formatSeconds(secs: Int): String {
        val sb = StringBuilder()
        val h = secs / 3600
        val m = (secs % 3600) / 60
        val s = secs % 60

        if (h > 0) {
            sb.append(h)
            sb.append(":")
        }

        if (m < 10) {
            sb.append("0")
        }
        sb.append(m)
        sb.append(":")
        if (s < 10) {
            sb.append("0")
        }
        sb.append(s)
        return sb.toString()
    }

    fun formatDuration(durationInSeconds: Long, isShowSeconds: Boolean): String {
        val sb = StringBuilder()

        val secondsInHour = 3600
        val secondsInMinute = 60

        val h = durationInSeconds / secondsInHour
        val m = (durationInSeconds % secondsInHour) / secondsInMinute
        val s = durationInSeconds % secondsInMinute

        // Without seconds the hour is always shown: 3725 gives 1:02 and 125 gives 0:02.
        if (h > 0 || !isShowSeconds) {
            sb.append(h)
            sb.append(":")
        }
        if (m < 10) {
            sb.append("0")
        }
        sb.append(m)
        if (isShowSeconds) {
            sb.append(":")
            if (s < 10) {
                sb.append("0")
            }
            sb.append(s)
        }
        return sb.toString()
    }

    fun getDeviceId(context: Context): String {
        // The identifier is read only below Android Q with READ_PHONE_STATE granted; any other
        // case, or an exception from the service, returns an empty string.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            try {
                val tm = App.instance
                        .getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                // From Android O the imei property replaces the deprecated deviceId.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    return tm.imei
                }
                return tm.deviceId
            } catch (ignored: Exception) {
                // do nothing
            }
        }
        return ""
    }

    fun setAsRingtone(audio: LocalAudio) {
        // On success ShowRingtoneToast runs, and any exception thrown by SetRingtoneTask is passed
        // to Errors.toastErrorHandler.
        Completable
                .fromAction(SetRingtoneTask(audio))
                .applySchedulers()
                .subscribe(ShowRingtoneToast, Errors.toastErrorHandler)
    }

    fun isWifiConnected(context: Context): Boolean {
        val connMgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val networkInfo = connMgr.activeNetworkInfo

        // Wi-Fi counts only when it is the active network and connected, so a connected Wi-Fi
        // behind another active network gives false.
        return (networkInfo != null
                && networkInfo.type == ConnectivityManager.TYPE_WIFI
                && networkInfo.isConnected)
    }

    fun isNetworkAvailable(): Boolean {
        val service = App.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = service.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnected
    }

    fun isInCall(context: Context): Boolean {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Both ringing and off-hook states count as being in a call.
        return tm.callState != TelephonyManager.CALL_STATE_IDLE
    }
}
