/*
 * Builds marketing dialog definitions from a JSON feed, carries them between Android components as
 * Parcelables, and decides whether one should be shown now. parseAll and parseItems create one
 * instance per entry of the "items" array. The JSON constructor reads the display fields and the
 * optional "depends" block of targeting conditions. needShowRightNow tests those conditions in a
 * fixed order against a DialogDataSupplier and stops at the first one that fails. Only the fields
 * that writeToParcel writes survive a round trip, so interval, installSource, licenseType and
 * noAppsCondition come back null after unparcelling.
 */
package io.marketing.dialogs

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import io.landaria.player.Utils.PackageUtils
import org.json.JSONException
import org.json.JSONObject

class MarketingDialogData : Parcelable {
    /**
     * Both constructors overwrite this default, even with null.
     */
    var language: String? = "en"
        private set

    var title: String? = null
        private set
    var imageUrl: String? = null
        private set
    var text: String? = null
        private set
    var buttonText: String? = null
        private set
    var buttonUrl: String? = null
        private set
    var buttonEvents: String? = null
        private set
    var userEvents: String? = null
        private set

    /**
     * Each targeting field below stays null when its condition is absent, and a null condition is
     * skipped in needShowRightNow.
     */
    private var dayFromInstall: Int? = null
    private var trial: Boolean? = null
    private var version: String? = null
    private var requiredApps: ArrayList<String>? = null
    private var excludedApps: ArrayList<String>? = null
    private var languages: ArrayList<String>? = null
    var interval: Int? = null
        private set
    private var installSource: String? = null
    private var licenseType: String? = null
    private var noAppsCondition: String? = null

    private var dialogId = 0

    val id: Int
        get() = dialogId

    /**
     * getString and getInt throw JSONException when title, img, text, button_text or id is
     * missing; the optString fields fall back to an empty string instead.
     */
    constructor(obj: JSONObject, language: String?) {
        this.language = language
        title = obj.getString("title")
        imageUrl = obj.getString("img")
        text = obj.getString("text")
        buttonText = obj.getString("button_text")
        buttonUrl = obj.optString("button_url")
        dialogId = obj.getInt("id")
        buttonEvents = obj.optString("button_events")
        userEvents = obj.optString("user_events")
        // The safe cast keeps the value only if org.json parsed it as an Int, so a quoted "3" or a
        // fractional number leaves interval null.
        interval = obj.opt("interval") as? Int
        installSource = obj.optString("install_source", null)
        licenseType = obj.optString("license_type", null)
        val d = obj.optJSONObject("depends")
        if (d != null) {
            // Checking has() first keeps an absent key null; optInt alone would return 0 and turn
            // on the day check.
            dayFromInstall = if (d.has("day_from_install")) d.optInt("day_from_install") else null
            trial = if (d.has("trial")) d.optBoolean("trial") else null
            version = if (d.has("version")) d.optString("version") else null
            val apps = d.optJSONArray("apps")
            if (apps != null) {
                val count = apps.length()
                requiredApps = ArrayList(count)
                for (i in 0 until count) {
                    requiredApps!!.add(apps.optString(i))
                }
            }
            // An absent key gives an empty string here, which the exclusion check treats the same
            // as any value other than "and".
            noAppsCondition = d.optString("no_apps_condition")
            val noApps = d.optJSONArray("no_apps")
            if (noApps != null) {
                val count = noApps.length()
                excludedApps = ArrayList(count)
                for (i in 0 until count) {
                    excludedApps!!.add(noApps.optString(i))
                }
            }
            val langs = d.optJSONArray("lang")
            if (langs != null) {
                val count = langs.length()
                languages = ArrayList(count)
                for (i in 0 until count) {
                    languages!!.add(langs.optString(i))
                }
            }
        }
    }

    /**
     * Must read in exactly the order writeToParcel writes, or every later field is shifted.
     */
    constructor(source: Parcel) {
        language = source.readString()
        title = source.readString()
        imageUrl = source.readString()
        text = source.readString()
        buttonText = source.readString()
        buttonUrl = source.readString()
        dialogId = source.readInt()
        buttonEvents = source.readString()
        requiredApps = source.createStringArrayList()
        excludedApps = source.createStringArrayList()
        languages = source.createStringArrayList()
        dayFromInstall = source.readValue(Int::class.java.classLoader) as Int?
        trial = source.readValue(Boolean::class.java.classLoader) as Boolean?
        version = source.readString()
        userEvents = source.readString()
    }

    // Range format: "[from;to]" inclusive, "(from;to)" exclusive, -1 means no bound
    private fun isVersionInRange(s: String, supplier: DialogDataSupplier, context: Context): Boolean {
        val firstEqualScope = s[0] == '['
        val lastEqualScope = s[s.length - 1] == ']'
        val splitIndex = s.indexOf(';')
        // Also rejects a range with no ';' at all, where indexOf returns -1.
        if (splitIndex < 2) return false
        try {
            val currentVersion = supplier.currentVersion(context)
            val fromVersion = s.substring(1, splitIndex).toInt()
            val toVersion = s.substring(splitIndex + 1, s.length - 1).toInt()

            Log.d(TAG, "fromVersion = $fromVersion " +
                    "toVersion = $toVersion " +
                    "currentVersion = $currentVersion " +
                    "firstEqualScope = $firstEqualScope " +
                    "lastEqualScope = $lastEqualScope")

            // Given "[-1;20]", only the upper bound is checked.
            if (fromVersion != -1) {
                if (firstEqualScope) {
                    if (currentVersion < fromVersion) return false
                } else {
                    if (currentVersion <= fromVersion) return false
                }
            }

            if (toVersion != -1) {
                if (lastEqualScope) {
                    if (currentVersion > toVersion) return false
                } else {
                    if (currentVersion >= toVersion) return false
                }
            }

        } catch (e: NumberFormatException) {
            Log.e(TAG, "error to compare versions", e)
            return false
        }
        return true
    }

    /**
     * Each condition that fails returns false immediately; the dialog is shown only when every
     * configured condition passes. The day argument is compared with dayFromInstall.
     */
    fun needShowRightNow(day: Int, dataSupplier: DialogDataSupplier, appContext: Context): Boolean {
        val lang = dataSupplier.getLang()

        // Passes if any listed language is in the same group as the current one; an empty list
        // means no language restriction.
        if (languages != null && languages!!.size > 0) {
            var sameLang = false
            for (l in languages!!) {
                if (MarketingDialogUtils.isSameLanguageGroup(lang, l)) {
                    sameLang = true
                    break
                }
            }
            if (!sameLang) {
                Log.d(TAG, "false because of current lang = $lang")
                return false
            }
        }

        // With dayFromInstall 3, day 2 hides the dialog and day 3 shows it.
        if (dayFromInstall != null && dayFromInstall!! > day) {
            Log.d(TAG, "false because of DAY from install $dayFromInstall needToBe <= $day")
            return false
        }

        if (trial != null) {
            val installDay = dataSupplier.installDay()
            // trial true hides the dialog when installDay() is 0, and trial false hides it when it
            // is 1; any other value passes both.
            if (trial!! && installDay == 0) {
                Log.d(TAG, "false because of trial $trial")
                return false
            }
            if (!trial!! && installDay == 1) {
                Log.d(TAG, "false because of trial $trial")
                return false
            }
        }

        // A package that the supplier reports as blocked counts the same as an installed one in
        // both app checks.
        val showBlockCallback = { packageName: String ->
            PackageUtils.isInstalled(appContext, packageName) || dataSupplier.isBlocked(packageName)
        }

        // At least one required package must be installed or blocked.
        if (requiredApps != null && requiredApps!!.size > 0) {
            var appInstalled = false
            for (pack in requiredApps!!) {
                if (showBlockCallback(pack)) {
                    appInstalled = true
                    break
                }
            }
            if (!appInstalled) {
                Log.d(TAG, "false because of app is NOT installed $requiredApps")
                return false
            }
        }

        if (excludedApps != null && excludedApps!!.size > 0) {
            // By default the dialog is hidden only when every excluded package is present: with
            // [a, b] and only a installed it is still shown. With "and" a single present package
            // hides it.
            if ("and" != noAppsCondition) {
                var appInstalled = true
                for (pack in excludedApps!!) {
                    if (!showBlockCallback(pack)) {
                        appInstalled = false
                        break
                    }
                }
                if (appInstalled) {
                    Log.d(TAG, "false because of app is installed $excludedApps")
                    return false
                }
            } else {
                for (pack in excludedApps!!) {
                    if (showBlockCallback(pack)) return false
                }
            }
        }

        // Strings shorter than five characters skip the range check and never hide the dialog.
        if (version != null && version!!.length >= 5 && !isVersionInRange(version!!, dataSupplier, appContext)) {
            Log.d(TAG, "false because of version = $version")
            return false
        }

        // The license type is compared with the supplier's installSource(), not with a separate
        // license value.
        if (!licenseType.isNullOrEmpty() && licenseType != dataSupplier.installSource()) {
            return false
        }

        // An empty or absent installSource matches any source.
        return installSource.isNullOrEmpty() || installSource == dataSupplier.installSource()
    }

    override fun describeContents(): Int = 0

    override fun toString(): String {
        return "MarketingDialogData(id=$dialogId, title = $title)"
    }

    /**
     * Write order defines the Parcel layout read by the Parcel constructor.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeString(language)
            writeString(title)
            writeString(imageUrl)
            writeString(text)
            writeString(buttonText)
            writeString(buttonUrl)
            writeInt(dialogId)
            writeString(buttonEvents)
            // A null list is written as a length of -1 and read back as null by
            // createStringArrayList.
            writeStringList(requiredApps)
            writeStringList(excludedApps)
            writeStringList(languages)
            // writeValue records a type tag so a null Int or Boolean is restored as null.
            writeValue(dayFromInstall)
            writeValue(trial)
            writeString(version)
            writeString(userEvents)
        }
    }

    companion object {
        private const val TAG = "marketing_dialog"

        @JvmField
        val CREATOR: Parcelable.Creator<MarketingDialogData> = object : Parcelable.Creator<MarketingDialogData> {
            override fun createFromParcel(source: Parcel): MarketingDialogData =
                MarketingDialogData(source)

            override fun newArray(size: Int): Array<MarketingDialogData?> = arrayOfNulls(size)
        }

        /**
         * Malformed JSON or a missing "items" array throws JSONException to the caller.
         */
        fun parseAll(json: String, lang: String?): ArrayList<MarketingDialogData> {
            return parseItems(JSONObject(json), lang)
        }

        @Throws(JSONException::class)
        fun parseItems(obj: JSONObject, lang: String?): ArrayList<MarketingDialogData> {
            // One invalid item throws and discards the whole list rather than skipping that entry.
            val r = ArrayList<MarketingDialogData>()
            val items = obj.getJSONArray("items")
            for (i in 0 until items.length()) {
                val item = items.getJSONObject(i)
                r.add(MarketingDialogData(item, lang))
            }
            return r
        }
    }
}
