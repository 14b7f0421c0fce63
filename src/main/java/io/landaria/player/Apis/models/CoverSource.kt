/*
 * One cover source: an integer source id plus image URLs, mapped from the "source" and "img" JSON
 * keys and passed between components as a Parcelable.
 */
package io.landaria.player.Apis.models

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json

class CoverSource(
        @field:Json(name = "source") val source: Int,
        @field:Json(name = "img") val images: List<String>) : Parcelable {

    /**
     * Reads the int and then the string list, the same order writeToParcel uses; swapping either
     * side alone would misread the parcel.
     */
    constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.createStringArrayList()!!) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(source)
        parcel.writeStringList(images)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CoverSource> {
        override fun createFromParcel(parcel: Parcel): CoverSource {
            return CoverSource(parcel)
        }

        override fun newArray(size: Int): Array<CoverSource?> {
            return arrayOfNulls(size)
        }
    }
}
