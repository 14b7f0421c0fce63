/*
 * Extends a local track with a start time, end time and track number. Two entries with the same
 * title and url still differ when their ranges or track numbers differ. Equality, hashing and the
 * parcel layout take the parent's result or fields first and then add these three values.
 */
package io.landaria.player.Datas.main

import android.os.Parcel
import android.os.Parcelable

/**
 * timeStart and timeEnd are declared var, overriding AbsAudio's read-only versions, which default
 * to 0.
 */
open class LocalAudioCue(
        album: String?,
        artist: String?,
        title: String,
        url: String,
        aid: Long,
        genre: String?,
        totalTime: Int,
        bitrate: Int,
        albumYear: Int,
        override var timeStart: Int,
        override var timeEnd: Int,
        val trackNumber: Int
) : LocalAudio(album, artist, title, url, aid, genre, totalTime, bitrate, albumYear) {

    // Reads the fields in the order LocalAudio writes them, followed by the cue fields
    protected constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readLong(),
            parcel.readString(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt()
    )

    /**
     * Returns LocalAudio.version, which is 2, where the parent returns 0.
     */
    override fun describeContents(): Int {
        return LocalAudio.version
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        // The parent call settles class, title and url; the range and track number are compared
        // only after it passes.
        if (!super.equals(other)) return false

        val cueAudio = other as LocalAudioCue

        return if (timeStart != cueAudio.timeStart) false else (timeEnd == cueAudio.timeEnd && trackNumber == cueAudio.trackNumber)

    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + timeStart
        result = 31 * result + timeEnd
        result = 31 * result + trackNumber
        return result
    }

    override fun toString(): String {
        return "AudioCue{timeStart=$timeStart, timeEnd=$timeEnd, trackNumber=$trackNumber} " + super.toString()
    }

    /**
     * Appends the three cue ints after the parent's fields, in the order the Parcel constructor
     * reads them back.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        parcel.writeInt(timeStart)
        parcel.writeInt(timeEnd)
        parcel.writeInt(trackNumber)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<LocalAudioCue> =
                object : Parcelable.Creator<LocalAudioCue> {
                    override fun createFromParcel(parcel: Parcel) = LocalAudioCue(parcel)
                    override fun newArray(size: Int) = arrayOfNulls<LocalAudioCue>(size)
                }

        private const val serialVersionUID = 2L
    }

}
