/*
 * Open Parcelable that holds a format-template URL and an optional language list. formatUrl fills
 * in the language chosen by pickLanguage from langs, or from supportedLanguages when langs is
 * null. Subclasses append their own fields after url and langs in the parcel.
 */
package io.landaria.player.Apis.models

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json
import io.marketing.dialogs.MarketingDialogUtils

open class LocalizedUrl(
        @field:Json(name = "url") val url: String,
        @field:Json(name = "langs") val langs: List<String>?) : Parcelable {
    constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.createStringArrayList()) {
    }

    /**
     * Single-argument format: the template's first placeholder receives whatever pickLanguage
     * returns.
     */
    fun formatUrl(lang: String): String =
        String.format(url, MarketingDialogUtils.pickLanguage(lang, langs ?: supportedLanguages))

    /**
     * Subclasses call this first, so url and langs must stay the first two parcel fields.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(url)
        parcel.writeStringList(langs)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<LocalizedUrl> {
        override fun createFromParcel(parcel: Parcel): LocalizedUrl {
            return LocalizedUrl(parcel)
        }

        override fun newArray(size: Int): Array<LocalizedUrl?> {
            return arrayOfNulls(size)
        }
    }
}
