/*
 * Models a track stored on the device and builds it from media cursor rows, choosing LocalAudioCue
 * when a row has a start or end time. Identity is the pair of title and url, used by both equals
 * and hashCode, while sorting uses the title alone. The Parcel constructor and writeToParcel must
 * keep the same field order, and subclasses extend that order by appending their own fields.
 */
package io.landaria.player.Datas.main

import android.database.Cursor
import android.os.Parcel
import android.os.Parcelable
import io.landaria.player.Utils.CoverUtils
import io.landaria.player.Utils.FileUtils
import java.io.Serializable

open class LocalAudio(
        override val album: String?,
        override val artist: String?,
        override val title: String,
        override val url: String,
        val aid: Long = 0,
        override val genre: String? = null,
        override val totalTime: Int = 0,
        override var bitrate: Int = 0,
        override val albumYear: Int = 0
) : AbsAudio(), Comparable<LocalAudio>, Serializable, Cloneable, Parcelable {

    /**
     * Reads in exactly the order writeToParcel writes; a null title or url fails at the !! checks.
     */
    protected constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readLong(),
            parcel.readString(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt()
    )

    /**
     * Returns getFileName of the url's parent path, or the url itself when getParentPath gives
     * null.
     */
    override val fileName: String
        get() {
            val parentPath = FileUtils.getParentPath(url)
            return if (parentPath == null) url else FileUtils.getFileName(parentPath)
        }

    override val fileTitle: String
        get() = FileUtils.getFileName(url)

    override val audioId: Long
        get() = aid

    override val aidString: String
        get() = aid.toString()

    override fun describeContents() = CONTENTS_FLAGS

    /**
     * Requires the exact same runtime class, so a LocalAudio never equals a LocalAudioCue; only
     * title and url are then compared.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        val audio = other as LocalAudio

        return if (title != audio.title) false else url == audio.url

    }

    val sourceUrl: String
        get() = url

    override fun hashCode(): Int {
        var result: Int = title.hashCode()
        result = 31 * result + url.hashCode()
        return result
    }

    /**
     * Orders by title with case-sensitive String comparison, so two tracks with the same title but
     * different urls compare as 0 yet are not equal.
     */
    override fun compareTo(other: LocalAudio) = title.compareTo(other.title)
    public override fun createCoverLoader(forceUpdate: Boolean) = CoverUtils.createPathResolver(url)

    /**
     * Local tracks report no cache state and are neither external nor remote.
     */
    override fun isInCache(onlyCompleted: Boolean, cachePath: String?, quality: Int?) = false
    override val isExternal = false
    override val isRemote = false


    /**
     * Object.clone makes a shallow field-by-field copy, which is allowed because the class
     * implements Cloneable.
     */
    public override fun clone(): Any {
        return super.clone()
    }

    /**
     * The write order here must match the Parcel constructor and the order that LocalAudioCue
     * appends to.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(album)
        parcel.writeString(artist)
        parcel.writeString(title)
        parcel.writeString(url)
        parcel.writeLong(aid)
        parcel.writeString(genre)
        parcel.writeInt(totalTime)
        parcel.writeInt(bitrate)
        parcel.writeInt(albumYear)
    }

    companion object {
        val version = 2

        @JvmField
        val CREATOR: Parcelable.Creator<LocalAudio> =
                object : Parcelable.Creator<LocalAudio> {
                    override fun createFromParcel(parcel: Parcel) = LocalAudio(parcel)

                    override fun newArray(size: Int) = arrayOfNulls<LocalAudio>(size)
                }

        private const val CONTENTS_FLAGS = 0
        private const val serialVersionUID = 2L

        /**
         * Reads fixed column positions, so the query must project title, url, album, artist, id,
         * start time, end time, genre, duration, bitrate, year and track number in that order. A
         * row with start and end both 0 becomes a plain LocalAudio, while start 0 with end 180000
         * becomes a LocalAudioCue.
         */
        fun fromCursor(cursor: Cursor): LocalAudio? {
            val timeEnd = cursor.getInt(6)
            val timeStart = cursor.getInt(5)

            val title = cursor.getString(0)
            val url = cursor.getString(1)
            val album = cursor.getString(2)
            val artist = cursor.getString(3)
            val genre = cursor.getString(7)
            val duration = cursor.getInt(8)
            val bitrate = cursor.getInt(9)
            val aid = cursor.getLong(4)
            val albumYear = cursor.getInt(10)
            val trackNumber = cursor.getInt(11)

            return if ((timeEnd == 0 && timeStart == 0)) {
                LocalAudio(album, artist, title, url, aid, genre, duration, bitrate, albumYear)
            } else {
                LocalAudioCue(album, artist, title, url, aid, genre, duration, bitrate, albumYear, timeStart, timeEnd, trackNumber)
            }
        }

        /**
         * Sizes the list to the row count up front; with fromEnd set it walks from the last row
         * backward, so the list comes out in reverse cursor order. An empty cursor fails the first
         * move and gives an empty list.
         */
        fun fromCursor(cursor: Cursor, fromEnd: Boolean): ArrayList<LocalAudio> {
            val result = ArrayList<LocalAudio>(cursor.count)

            if (fromEnd) {
                if (cursor.moveToLast()) {
                    do {
                        val audio = fromCursor(cursor)
                        if (audio != null)
                            result.add(audio)
                    } while (cursor.moveToPrevious())
                }
            } else {
                if (cursor.moveToFirst()) {
                    do {
                        val audio = fromCursor(cursor)
                        if (audio != null)
                            result.add(audio)
                    } while (cursor.moveToNext())
                }
            }
            return result
        }
    }
}
