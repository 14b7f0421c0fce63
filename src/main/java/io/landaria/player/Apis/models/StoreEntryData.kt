/*
 * Describes one store entry parsed from JSON, covering its identity, package names, media, prices
 * and descriptions, and is Parcelable so it can travel between components. Status and approval are
 * stored in securePreferences under keys made of id plus suffixes from AbsMainActivity;
 * resetStatus clears them and isApproved reads them. Theme helpers map id to a local file and a
 * style resource, and isCurrentTheme compares the entry with the app's active theme. Equality and
 * hashing depend on id alone.
 */
package io.landaria.player.Apis.models

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json
import io.dropp.player.R
import io.landaria.player.AbsMainActivity
import io.landaria.player.Activities.appVersionCode
import io.landaria.player.Apis.extractThemeUrl
import io.landaria.player.App
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Helpers.securePreferences
import io.landaria.player.Utils.PackageUtils

class StoreEntryData(
        @field:Json(name = "name") val name: String,
        @field:Json(name = "id") val id: String,
        @field:Json(name = "package_names") val packageNames: List<String>,
        @field:Json(name = "category_id") val categoryId: String,
        @field:Json(name = "icon") val icon: String,
        @field:Json(name = "badge_id") val badgeId: String?,
        @field:Json(name = "screenshots") val screenshots: LocalizedScreenshots,
        @field:Json(name = "promo") val promo: LocalizedUrl,
        @field:Json(name = "type") val type: String,
        @field:Json(name = "in_app_id") val inAppId: String?,
        @field:Json(name = "prices_from_site") val pricesFromSite: List<Price>,
        @field:Json(name = "short_description") val shortDescription: String?,
        @field:Json(name = "full_description") val fullDescription: String?,
        @field:Json(name = "download_url") val downloadUrl: String?,
        @field:Json(name = "sale_in_app") val saleInApp: List<Price>) : Parcelable {
    /**
     * Reads fields in writeToParcel order; both price lists become empty lists if the parcel
     * yields null.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.createStringArrayList()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString(),
            parcel.readParcelable(LocalizedScreenshots::class.java.classLoader)!!,
            parcel.readParcelable(LocalizedUrl::class.java.classLoader)!!,
            parcel.readString()!!,
            parcel.readString(),
            parcel.createTypedArrayList(Price.CREATOR) ?: emptyList(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.createTypedArrayList(Price.CREATOR)?: emptyList()) {
    }

    /**
     * Writes "no" to the approval and status keys for this id and removes its data and extra-data
     * keys, so isApproved returns false afterwards.
     */
    fun resetStatus() {
        securePreferences.set("$id${AbsMainActivity.getApprovedKeySuffix()}", "no")
        securePreferences.set("$id${AbsMainActivity.getStatusKeySuffix()}", "no")
        securePreferences.remove("$id${AbsMainActivity.getDataKeySuffix()}")
        securePreferences.remove("$id${AbsMainActivity.getExtraDataKeySuffix()}")
    }

    /**
     * Recomputed on every access through getThemeFile, which also creates the themes directory if
     * needed.
     */
    val themeFile
        get() = getThemeFile(id)

    /**
     * "classic" and "black" have their own styles, and any other id, including unknown ones, gets
     * Skin1_jfrost.
     */
    val themeStyle: Int
        get() = when (id) {
            "classic" -> R.style.ThemeBase
            "black" -> R.style.Skin1_black
            else -> R.style.Skin1_jfrost
        }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(id)
        parcel.writeStringList(packageNames)
        parcel.writeString(categoryId)
        parcel.writeString(icon)
        parcel.writeString(badgeId)
        parcel.writeParcelable(screenshots, flags)
        parcel.writeParcelable(promo, flags)
        parcel.writeString(type)
        parcel.writeString(inAppId)
        parcel.writeTypedList(pricesFromSite)
        parcel.writeString(shortDescription)
        parcel.writeString(fullDescription)
        parcel.writeString(downloadUrl)
        parcel.writeTypedList(saleInApp)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Entries with the same id are equal even when names or prices differ, so sets and lookups
     * treat them as one; hashCode agrees by hashing id only.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as StoreEntryData

        if (id != other.id) return false

        return true
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    /**
     * An entry without packages is current when its style equals App.instance.themeId; otherwise
     * only its first package name is compared with the "cur_theme_package_1" preference.
     */
    val isCurrentTheme
        get() = (packageNames.isEmpty() && themeStyle == App.instance.themeId)
                || (packageNames.isNotEmpty()
                && packageNames.first() == App.preferences.getString("cur_theme_package_1", null))

    /**
     * Approved only when the stored value is exactly "ok", so the "no" written by resetStatus or a
     * missing key both give false.
     */
    val isApproved
        get() = "ok" == securePreferences.get("$id${AbsMainActivity.getApprovedKeySuffix()}")

    companion object CREATOR : Parcelable.Creator<StoreEntryData> {
        override fun createFromParcel(parcel: Parcel): StoreEntryData {
            return StoreEntryData(parcel)
        }

        override fun newArray(size: Int): Array<StoreEntryData?> {
            return arrayOfNulls(size)
        }

        // An entry with no packages counts as available; otherwise one installed package or an
        // existing theme file for id is enough.
        fun isThemeAvailable(packageNames: List<String>, id: String): Boolean =
                if (packageNames.isEmpty()) true
                else {
                    packageNames.any { PackageUtils.isInstalled(App.instance, it) }
                            || getThemeFile(id).exists()
                }

        // Parses the build number from the URL that extractThemeUrl picks for this package and the
        // app version code; parseBuildNumber runs once for the log line and once more for the
        // result.
        fun getThemeBuildVersion(json: String, packageId: String): Int {
            val url = extractThemeUrl(json, packageId, appVersionCode)
            AppLogger.verbose("getThemeBuildVersionFromJson url = $url, number = ${parseBuildNumber(url)}")
            return parseBuildNumber(url)
        }
    }
}
