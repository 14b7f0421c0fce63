/*
 * Defines the shared model for a playable track. Subclasses supply the metadata, identifiers and
 * cache check, and this base class builds display strings, the cover lookup and the error text
 * from them. Cover URLs come from CoverUtils, which is given a loader that each subclass builds in
 * createCoverLoader. The lookup can run directly or wrapped in an Observable. The companion checks
 * settle playability by asking the track's own isInCache.
 */
package io.landaria.player.Datas.main

import android.os.Parcelable
import io.dropp.player.R
import io.reactivex.Observable
import io.landaria.player.Datas.AudioInfo
import io.landaria.player.Datas.TitledItem
import io.landaria.player.Datas.states.AbsState
import io.landaria.player.Utils.CoverUtils
import io.landaria.player.Utils.artistOrUnknown
import io.landaria.player.Utils.isUnknownOrEmpty
import io.landaria.player.Utils.ThemeUtils
import java.util.concurrent.Callable

abstract class AbsAudio : Parcelable, AudioInfo, TitledItem {

    abstract val artist: String?
    abstract val album: String?
    abstract val genre: String?
    open val albumYear: Int = 0
    abstract val totalTime: Int
    abstract var bitrate: Int
    abstract val title: String
    /**
     * Puts the artistOrUnknown text first and adds " - " plus the album only when
     * isUnknownOrEmpty(album) is false, so artist "X" with album "Y" gives "X - Y"; the track
     * title is left out.
     */
    val fullTitle get() = "${artistOrUnknown(artist)}${if (isUnknownOrEmpty(album)) "" else " - $album"}"

    override val title2: String?
        get() = album
    override val subtitle: String?
        get() = title

    override val coverUrl: Observable<String>
        get() = getCoverUrl(false)

    /**
     * Null when artist is null; otherwise the artistOrUnknown form of the artist.
     */
    override val path: String?
        get() = artist?.let { artistOrUnknown(it) }
    override val count: Int
        get() = R.attr.list_audio_default

    override fun toString() = "AbsAudio() {$artist - $title}"

    open val isStreaming = false

    abstract val isExternal: Boolean
    abstract val isRemote: Boolean

    abstract val aidString: String

    abstract val audioId: Long

    abstract val url: String?

    abstract fun isInCache(onlyCompleted: Boolean, cachePath: String? = null, quality: Int? = null): Boolean

    /**
     * Nothing runs until subscription, and orEmpty turns a null cover into an empty string because
     * RxJava's fromCallable does not accept a null result.
     */
    fun getCoverUrl(forceUpdate: Boolean = true): Observable<String> = Observable.fromCallable(Callable { getCoverUrlSync(forceUpdate).orEmpty() })

    /**
     * Defaults forceUpdate to true, while coverUrl asks for false.
     */
    fun getCoverUrlSync(forceUpdate: Boolean = true) = CoverUtils.getCoverUrl(artist, title, album, createCoverLoader(forceUpdate), !forceUpdate, false)

    protected abstract fun createCoverLoader(forceUpdate: Boolean): () -> String?

    open val timeStart = 0
    open val timeEnd = 0
    open val errorText: String
        get() = ThemeUtils.getString(R.string.error_couldnt_play_the_track)

    /** A streamed track that is not at hand cannot play; errorText says so. */
    fun isOnline(): Boolean = isStreaming

    fun unavailableMessage(): String = errorText

    abstract val fileTitle: String
    abstract val fileName: String

    companion object {
        /**
         * The state argument is not read; the answer is the track's own isInCache with no cache
         * path or quality.
         */
        fun isCached(audio: AbsAudio, onlyCompleted: Boolean, state: AbsState<*>?): Boolean =
                audio.isInCache(onlyCompleted, null, null)

        fun isCachedAudio(audio: AbsAudio, onlyCompleted: Boolean, state: AbsState<*>?): Boolean = isCached(audio, onlyCompleted, state)

        fun canPlay(audio: AbsAudio, onlyCompleted: Boolean, state: AbsState<*>?): Boolean = isCached(audio, onlyCompleted, state)
    }
}
