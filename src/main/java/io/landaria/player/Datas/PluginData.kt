/*
 * Adds an enabled flag to the parceled package data, appending it after the base fields on write
 * and reading it last on construction.
 */
package io.landaria.player.Datas

import android.os.Parcel
import android.os.Parcelable

/**
 * Расширение [PackageData] с флагом активности плагина.
 */
class PluginData(parcel: Parcel) : PackageData(parcel) {
    /**
     * Initialized after the base constructor has consumed its four fields, so this reads the next
     * int; any positive value counts as enabled.
     */
    val isEnabled: Boolean = parcel.readInt() > 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        parcel.writeInt(if (isEnabled) 1 else 0)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PluginData> = object : Parcelable.Creator<PluginData> {
            override fun createFromParcel(parcel: Parcel): PluginData {
                return PluginData(parcel)
            }

            override fun newArray(size: Int): Array<PluginData?> {
                return arrayOfNulls(size)
            }
        }
    }

}
