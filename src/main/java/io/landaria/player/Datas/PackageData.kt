/*
 * Carries a package's name, display name, availability and unlocker version across a Parcel; the
 * constructor reads fields in exactly the order writeToParcel writes them, so both must change
 * together. The icon field is never written or read, so it does not survive parceling.
 */
package io.landaria.player.Datas

import android.graphics.drawable.Drawable
import android.os.Parcel
import android.os.Parcelable

/**
 * Описание пакета и его доступности; передаётся через [Parcel].
 */
open class PackageData(parcel: Parcel) : Parcelable {
    val packageName: String? = parcel.readString()
    val displayName: String = parcel.readString()!!
    /**
     * Availability travels as its ordinal with -1 for null; e.g. 2 reads back as Installed, so
     * reordering the enum changes what parceled data means.
     */
    val availability: Availability? = parcel.readInt().let { i -> if (i == -1) null else Availability.values()[i] }
    var unlockerVersion: String? = parcel.readString()
    private var icon: Drawable? = null

    enum class Availability {
        Missed,
        ShouldUpdate,
        Installed
    }

    override fun hashCode(): Int {
        return packageName?.hashCode() ?: 0
    }

    /**
     * Equality rests only on packageName, matching hashCode, and also requires the same runtime
     * class, so a PluginData never equals a PackageData.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        val packageData = other as PackageData
        return packageName == packageData.packageName
    }

    override fun toString() = "PackageData{" +
            "playerUnlocker='" + packageName + '\''.toString() +
            ", displayName='" + displayName + '\''.toString() +
            ", availability=" + availability +
            ", icon=" + icon +
            '}'.toString()

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeString(packageName)
            writeString(displayName)
            writeInt(availability?.ordinal ?: -1)
            writeString(unlockerVersion)
        }
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PackageData> = object : Parcelable.Creator<PackageData> {
            override fun createFromParcel(parcel: Parcel): PackageData {
                return PackageData(parcel)
            }

            override fun newArray(size: Int): Array<PackageData?> {
                return arrayOfNulls(size)
            }
        }
    }
}
