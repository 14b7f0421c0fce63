/*
 * Shared helpers for the marketing dialogs. They track the first-open time in SharedPreferences
 * under "time_on_first_open", choose a dialog language, build view intents, and turn push-message
 * extras into a DeepLinkAction. They also stream a downloaded body into an OutputStream.
 */
package io.marketing.dialogs

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.text.TextUtils
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import java.io.IOException
import java.io.OutputStream
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okio.BufferedSink
import okio.Okio

internal object MarketingDialogUtils {
    /**
     * Milliseconds in one day, 24*60*60*1000.
     */
    val dayMillis = 86400000


    /**
     * A new set is built on every read, so callers may change it without affecting others.
     */
    val specialLanguages: HashSet<String>
        get() {
            val set = HashSet<String>()
            set.add("ru")
            set.add("be")
            set.add("uk")
            set.add("kk")
            return set
        }

    /**
     * Throws NameNotFoundException if the package manager cannot find the context's own package.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun getVersionCode(context: Context): Int {
        val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        return pInfo.versionCode
    }

    private fun toDays(millis: Long): Int {
        // Returns whole elapsed days: 36 hours gives 1.
        return java.lang.Math.round((millis / dayMillis).toFloat())
    }

    /**
     * Return days since first open. Return 0 if there was no first open; in that case the
     * first open is set to now when [saveFirstOpenIfMissing] is true
     */
    fun daysSinceFirstOpen(prefs: SharedPreferences, saveFirstOpenIfMissing: Boolean = false): Int {
        // The Long.MAX_VALUE default sends a missing key to the else branch. A stored time in the
        // future also returns 0 and is overwritten with now when saving is requested.
        val firstOpenTime = prefs.getLong("time_on_first_open", Long.MAX_VALUE)
        val currentTime = System.currentTimeMillis()
        if (firstOpenTime < currentTime) {
            return toDays(currentTime - firstOpenTime)
        } else {
            if (saveFirstOpenIfMissing) {
                prefs.edit().putLong("time_on_first_open", currentTime).apply()
            }
            return 0
        }
    }

    fun daysToMillis(days: Int): Long {
        // Converting to Long first avoids Int overflow: 30 days is 2,592,000,000 ms, more than
        // Int.MAX_VALUE.
        return days.toLong() * 24 * 60 * 60 * 1000
    }

    fun createViewIntent(link: String): Intent {
        var url = link
        if (!TextUtils.isEmpty(url) && !url.contains("://")) {
            url = "http://$url"
        }

        return Intent().apply {
            setAction(Intent.ACTION_VIEW)
            data = Uri.parse(url)
        }
    }

    fun parseDeepLink(intent: Intent?, preferences: SharedPreferences): DeepLinkAction? {
        val extras = intent?.extras

        // Only extras holding "google.sent_time" are treated as a push message; any other intent
        // yields null.
        if (extras != null && extras.containsKey("google.sent_time")) {
            val link = extras.get("link") as? String
            var disablePushId = 0
            var openDialogId = 0
            try {
                val disable_dialog_id = extras.get("disable_dialog_id") as? String
                if (disable_dialog_id != null) {
                    // Ids that are not numeric are ignored and stay 0, which means "none".
                    disablePushId = Integer.parseInt(disable_dialog_id)
                }
            } catch (ex: Exception) {
            }

            try {
                val open_dialog_id = extras.get("open_dialog_id") as? String
                if (open_dialog_id != null) {
                    openDialogId = Integer.parseInt(open_dialog_id)
                }
            } catch (ex: Exception) {
            }

            if (disablePushId != 0) {
                // Marks the dialog named by "disable_dialog_id" as already shown.
                MarketingDialogManager.markShown(disablePushId, preferences)
            }
            return DeepLinkAction(link, openDialogId)
        }

        return null
    }

    /*
            Pick special languages
            (ru, be, uk, kk)
            Choice:
            - if special->ru, choice ru
            - if !special->en, en
            - otherwise first
        */
    fun pickLanguage(lang: String, languages: List<String>): String {
        // An exact match wins first. Otherwise lang "be" with [en, ru] picks "ru", lang "de" with
        // [fr, ru] picks "fr", and an empty list throws from get(0).
        for (code in languages) {
            if (code == lang) {
                return code
            }
        }

        if (specialLanguages.contains(lang) && languages.contains("ru")) {
            return "ru"
        } else if (languages.contains("en")) {
            return "en"
        } else {
            return languages.get(0)
        }
    }

    fun fetchToStream(url: String, client: OkHttpClient, openStream: () -> OutputStream) {
        val request = Request.Builder().url(url).get().build()
        var response: Response? = null
        var sink: BufferedSink? = null
        var stream: OutputStream? = null
        try {
            response = FirebasePerfOkHttpClient.execute(client.newCall(request))
            // The output stream is opened only after the response arrives, so a failed request
            // creates no output. Exceptions still propagate after the cleanup below, which ignores
            // close errors.
            stream = openStream()
            sink = Okio.buffer(Okio.sink(stream))
            sink!!.writeAll(response!!.body()!!.source())
        } finally {
            if (response != null) {
                response!!.close()
            }

            if (sink != null) {
                try {
                    sink!!.close()
                } catch (ignored: IOException) {
                }

            }

            if (stream != null) {
                try {
                    stream!!.close()
                } catch (ignored: IOException) {
                }

            }
        }
    }

    fun hasFirstOpenTime(prefs: SharedPreferences): Boolean {
        // Checks only that the key exists, not what value it holds.
        return prefs.contains("time_on_first_open")
    }

    fun isSameLanguageGroup(lang1: String, lang2: String): Boolean {
        val specialLanguages = specialLanguages
        val special1 = specialLanguages.contains(lang1)
        val special2 = specialLanguages.contains(lang2)
        // True when both languages are special or neither is: "ru" and "kk" are in the same group,
        // "ru" and "en" are not, and "en" and "de" are.
        return special1 && special2 || !special1 && !special2
    }
}
