/*
 * Adds a last modification time to a cue track and carries it through parceling as one more int
 * after the cue fields.
 */
package io.landaria.player.Datas.main

import android.os.Parcel
import android.os.Parcelable

class LocalAudioExtendedCue : LocalAudioCue {

    val lastModifTime: Int

    /**
     * Takes lastModifTime before albumYear, unlike the parent's order, and passes everything else
     * on to LocalAudioCue.
     */
    constructor(
            album: String?,
            artist: String?,
            title: String,
            url: String,
            aid: Long,
            genre: String?,
            totalTime: Int,
            bitrate: Int,
            timeStart: Int,
            timeEnd: Int,
            trackNumber: Int,

    lastModifTime: Int,
    albumYear: Int
    ) : super(album, artist, title, url, aid, genre, totalTime, bitrate, albumYear, timeStart, timeEnd, trackNumber) {
        this.lastModifTime = lastModifTime
    }


    /**
     * The parent constructor reads all the earlier fields first, so this read gets the int that
     * writeToParcel writes last.
     */
    constructor(parcel: Parcel) : super(parcel) {
        lastModifTime = parcel.readInt()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        parcel.writeInt(lastModifTime)
    }

    companion object {

        /**
         * Typed as a LocalAudioCue creator but builds LocalAudioExtendedCue instances; equals and
         * hashCode come from the parent and leave lastModifTime out.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<LocalAudioCue> =
                object : Parcelable.Creator<LocalAudioCue> {
                    override fun createFromParcel(parcel: Parcel): LocalAudioExtendedCue {
                        return LocalAudioExtendedCue(parcel)
                    }

                    override fun newArray(size: Int): Array<LocalAudioExtendedCue?> {
                        return arrayOfNulls(size)
                    }
                }
    }

}
