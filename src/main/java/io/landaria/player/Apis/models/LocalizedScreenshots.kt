/*
 * Extends LocalizedUrl with a screenshot count and an optional small-image template, and expands
 * these templates into numbered URLs for a requested language. In the parcel, the base class's url
 * and langs come first, followed by size and smallUrl.
 */
package io.landaria.player.Apis.models

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json
import io.marketing.dialogs.MarketingDialogUtils

class LocalizedScreenshots(
        url: String,
        langs: List<String>?,
        @field:Json(name = "size") val size: Int,
        @field:Json(name = "small_url") val smallUrl: String?) : LocalizedUrl(url, langs) {
    /**
     * url is a format template whose first argument is the picked language and whose second is a
     * 1-based index; size 3 gives three URLs for indexes 1, 2 and 3, and size 0 gives an empty
     * list.
     */
    fun buildUrls(lang: String): List<String> =
        (1..size).map {
            String.format(url, MarketingDialogUtils.pickLanguage(lang, langs ?: supportedLanguages), it)
        }

    /**
     * Uses the full-size URLs when smallUrl is null; the small template takes the index first and
     * the language second, the reverse of url.
     */
    fun buildSmallUrls(lang: String): List<String> =
            if (smallUrl == null) buildUrls(lang) else (1..size).map {
                String.format(smallUrl, it, MarketingDialogUtils.pickLanguage(lang, langs ?: supportedLanguages))
            }

    /**
     * Reads url and langs, which LocalizedUrl.writeToParcel writes, then size and smallUrl, which
     * this class appends.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.createStringArrayList(),
            parcel.readInt(),
            parcel.readString()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        parcel.writeInt(size)
        parcel.writeString(smallUrl)
    }

    companion object CREATOR : Parcelable.Creator<LocalizedScreenshots> {
        override fun createFromParcel(parcel: Parcel): LocalizedScreenshots {
            return LocalizedScreenshots(parcel)
        }

        override fun newArray(size: Int): Array<LocalizedScreenshots?> {
            return arrayOfNulls(size)
        }
    }
}
