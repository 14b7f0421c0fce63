/*
 * One price in a currency, optionally tied to a language, with an old price and a sale value; it
 * is parsed from JSON and passed as a Parcelable, while ThemeUtils selects and formats it.
 */
package io.landaria.player.Apis.models

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json

/**
 * lang may be null, which is why findPrice compares it through a nullable equals with ignoreCase.
 */
class Price(
        @field:Json(name = "lang") val lang: String?,
        @field:Json(name = "amount") val amount: Double,
        @field:Json(name = "currency") val currency: String,
        @field:Json(name = "old_price") val oldPrice: Double,
        @field:Json(name = "sale") val sale: Int): Parcelable {
    /**
     * Reads must mirror writeToParcel exactly (lang, amount, currency, oldPrice, sale), because
     * shifting one read misaligns every later value.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readDouble(),
            parcel.readString()!!,
            parcel.readDouble(),
            parcel.readInt()) {
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(lang)
        dest.writeDouble(amount)
        dest.writeString(currency)
        dest.writeDouble(oldPrice)
        dest.writeInt(sale)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Price> {
        override fun createFromParcel(parcel: Parcel): Price {
            return Price(parcel)
        }

        override fun newArray(size: Int): Array<Price?> {
            return arrayOfNulls(size)
        }
    }
}
