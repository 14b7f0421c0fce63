/*
 * Routes app broadcasts. Install-referrer extras are parsed into utm values stored in
 * App.preferences, boot restarts the headset listener on older Android, and widget buttons are
 * turned into player actions. The stored utm values are read back by appendReferrer, which adds
 * them to a URL as one encoded referrer parameter. They are also read by fillStoredUtm, which
 * copies them into a ParamsBuilder. Only the five keys in utmKeys are ever saved or loaded.
 */
package io.landaria.player.Services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import io.marketing.dialogs.ParamsBuilder
import io.landaria.player.App
import io.landaria.player.Datas.states.AbsState
import io.landaria.player.Helpers.WidgetUpdater
import io.landaria.player.ThemeHelper
import java.io.UnsupportedEncodingException
import java.net.URLDecoder

class CommonReceiver : BroadcastReceiver() {

	override fun onReceive(context: Context, intent: Intent) {
		val s = intent.action

		if (installReferrerAction == s) {
			handleReferrer(context, intent)
		} else if ("android.intent.action.BOOT_COMPLETED" == s) {
			val p = App.preferences
			// Below API 26 a plain background start is allowed at boot. The service is started
			// only when Bluetooth or headset autoplay is enabled, and the headset setting defaults
			// to on.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				if (p.getBoolean(HeadsetMiniService.bluetoothConnectedKey, false) || p.getBoolean(HeadsetMiniService.headsetPluggedPlayKey, true)) {
					context.startService(Intent(context, HeadsetMiniService::class.java))
				}
			}
		} else if (".notif_closed" == s) {
			PlayingService.notifVisible = false
		} else if (".loop_from_widget" == s || ".shuffle_from_widget" == s || ".play_from_widget" == s

				|| ".next_from_widget" == s || ".previous_from_widget" == s) {
			// In the dark theme the widget action is rebroadcast with its suffix removed, e.g.
			// ".play_from_widget" becomes ".play".
			if (ThemeHelper.isDarkTheme()) {
				context.sendBroadcast(Intent(s!!.substringBefore("_from_widget")))
			} else {
				when (s) {
					".loop_from_widget" -> {
						PlayingService.setLoopFromWidget(WidgetUpdater(App.preferences, context))

						return
					}
					".shuffle_from_widget" -> {
						PlayingService.isShuffle = !PlayingService.isShuffle
						App.preferences.edit()
								.putBoolean("shuffle_save", PlayingService.isShuffle).apply()
						WidgetUpdater(App.preferences, context).onShuffleChanged(PlayingService.isShuffle)
						return
					}
				}

				// Other widget actions start PlayingService with the stripped action, as a
				// foreground service from API 26.
				val newAction = s!!.substringBefore("_from_widget")
				val playIntent = Intent(context, PlayingService::class.java).setAction(newAction)
				if (Build.VERSION.SDK_INT >= 26) {
					context.startForegroundService(playIntent)
				} else {
					context.startService(playIntent)
				}
			}

		}
	}

	private fun handleReferrer(context: Context, intent: Intent) {
		try {
			// Touching the extras unparcels them, so malformed extras fail here
			intent.extras?.containsKey(null)
		} catch (e: Exception) {
			return
		}

		val referer = intent.getStringExtra("referrer") ?: return
		if (!referer.isEmpty()) {
			val referrer: String
			try {
				referrer = URLDecoder.decode(referer, "UTF-8")
			} catch (e: UnsupportedEncodingException) {
				return
			}

			val utms = HashMap<String, String>()
			// For "utm_source=a&utm_medium=b&x" this yields utm_source→a and utm_medium→b. The
			// part without a value is dropped, and "k=v=w" keeps only v.
			for (register in referrer.split("&".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()) {
				val pair = register.split("=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
				if (pair.size > 1) {
					utms[pair[0]] = pair[1]
				}
			}
			// saveUtm keeps only keys listed in utmKeys, so any other parameters are discarded.
			saveUtm(utms)
		}
	}

	companion object {

		private val installReferrerAction = "com.android.vending.INSTALL_REFERRER"

		val utmSource = "utm_source"
		val utmMedium = "utm_medium"
		private val utmTerm = "utm_term"
		private val utmContent = "utm_content"
		private val utmCampaign = "utm_campaign"

		private val utmKeys = arrayOf<String>(utmSource, utmMedium, utmTerm, utmContent, utmCampaign)

		fun appendReferrer(url: String): String {
			val utm = loadUtm()
			putIfAbsent(utmSource, App.instance.packageName, utm)
			putIfAbsent(utmMedium, "app", utm)
			return url + (if (url.contains("?")) "&" else "?") + buildReferrerParams(utm)
		}

		fun buildReferrerParams(utm: Map<String, String?>): String? {
			val params = StringBuilder()
			for ((key, value) in utm) {
				if (value != null) {
					// Pairs are joined with %26 and %3D, the percent-encoded & and =, so the whole
					// list stays inside one referrer value in map iteration order. An example is
					// referrer=utm_medium%3Dapp%26utm_source%3Dpkg.
					if (params.isNotEmpty()) params.append("%26")
					params.append(key).append("%3D").append(value)
				}
			}
			if (params.isEmpty()) return null
			return "referrer=$params"
		}

		fun <K, V> putIfAbsent(key: K, defValue: V, map: MutableMap<K, V>) {
			// A key that is present with a null value is replaced as well.
			if (map[key] == null) map[key] = defValue
		}


		fun fillStoredUtm(target: ParamsBuilder) {
			for (utm in utmKeys) {
				App.preferences.getString(utm, null)?.let {
					target.add(utm, it)
				}
			}
		}

		fun saveUtm(utms: Map<String, String>) {
			val sp = App.preferences
			val editor = sp.edit()
			for (key in utmKeys) {
				utms[key]?.let {
					editor.putString(key, it)
				}
			}
			editor.apply()
		}

		fun loadUtm(): MutableMap<String, String?> {
			val map = HashMap<String, String?>()
			for (key in utmKeys) {
				App.preferences.getString(key, null)?.let {
					map[key] = it
				}
			}
			return map
		}
	}

}
