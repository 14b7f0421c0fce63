/*
 * Parcelable model of a titled group of cover sources, filled from JSON by the Moshi field names.
 * hasImages decides whether the group has anything to show, and the parcel constructor reads
 * fields in the order writeToParcel writes them.
 */
package io.landaria.player.Apis.models

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json

class CoverGroup(
        @field:Json(name = "title") val title: String,
        @field:Json(name = "cover") val covers: List<CoverSource>) : Parcelable {

    /**
     * True only when the title is non-empty and at least one source has an image URL, so an empty
     * covers list gives false.
     */
    fun hasImages() = covers.any { it.images.isNotEmpty() } && title.isNotEmpty()

    constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.createTypedArrayList(CoverSource.CREATOR)!!) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeTypedList(covers)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CoverGroup> {
        override fun createFromParcel(parcel: Parcel): CoverGroup {
            return CoverGroup(parcel)
        }

        override fun newArray(size: Int): Array<CoverGroup?> {
            return arrayOfNulls(size)
        }
    }
}
