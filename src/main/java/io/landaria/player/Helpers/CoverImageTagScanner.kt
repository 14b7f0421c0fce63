/*
 * Reads embedded cover images from audio tracks, caches each one and records a per-track read
 * state through a pluggable source. start checks a boolean preference to decide whether a scan is
 * due, then calls run either on the caller's thread or through a Completable. run streams the
 * tracks on the io scheduler, reads one cover per track and posts a reload event after every batch
 * of tracks. The scanning and finished flags, plus one pending callback, coordinate cancel and
 * restart requests: a callback deferred during a scan runs once onScanFinished resets the flags.
 */
package io.landaria.player.Helpers

import android.content.ContentValues
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.landaria.player.App
import io.landaria.player.Datas.CoverImageData
import io.landaria.player.Datas.args.ArgsBuilder
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Datas.main.LocalAudio
import io.landaria.player.Utils.AudioKeyBuilder
import io.landaria.player.Utils.CoverUtils
import io.landaria.player.Utils.RxUtils
import org.greenrobot.eventbus.EventBus
import java.io.File
import java.net.URI

class CoverImageTagScanner(
    val source: CoverScanSource<*>
) : Action {

    /**
     * True from start until onScanFinished or an exception in run; while true, callbacks are
     * deferred instead of run at once.
     */
    @Volatile
    private var scanning = false
    private var checkTracksBeforeScan = false
    /**
     * Only one deferred callback is kept, so a later runAfterScan or cancelAndRunAfter replaces an
     * earlier one that has not run yet.
     */
    private var pendingCallback: (() -> Unit)? = null
    private var disposable: Disposable? = null
    /**
     * Also acts as the cancel signal: cancel sets it, and the subscriber in run checks it before
     * reading each track.
     */
    @Volatile
    private var finished = true

    /**
     * preferenceKey names the boolean preference that marks a scan as still pending.
     */
    interface CoverScanSource<T : AbsAudio> {
        val preferenceKey: String
        /**
         * readMissingCovers passes true to get every library track; run passes false to get the
         * tracks still needing a cover read.
         */
        fun loadTracks(readCoverOnly: Boolean): List<T>
        fun clearCoverFlags()
        /**
         * resetCover passes null; readCover passes 1 when a non-empty cached image path was
         * produced, otherwise 0.
         */
        fun setCoverState(trackPath: String, value: Int?)
        fun isScanAllowed(): Boolean = true
    }

    class LocalCoverScanSource : CoverScanSource<LocalAudio> {
        override val preferenceKey = "cover_local_tag_need_read"

        override fun loadTracks(readCoverOnly: Boolean): ArrayList<LocalAudio> {
            return if (readCoverOnly) {
                PlaylistDB.libraryTracks
            } else {
                getPlaylistDB2().getTracksNeedingCover()
            }
        }

        override fun clearCoverFlags() {
            getPlaylistDB2().clearCovers()
        }

        /**
         * Updates is_read_cover on the alltracks row whose _data column equals the track path.
         */
        override fun setCoverState(trackPath: String, value: Int?) {
            val cv = ContentValues()
            cv.put("is_read_cover", value)
            getPlaylistDB2().db2
                .update("alltracks", cv, "_data = ?", arrayOf(trackPath))
        }
    }

    /**
     * Example: if the album key exists and has no stored image, the cover is cached under the
     * album key; if the album image has the same hash, nothing is cached and the state becomes 0;
     * if the hash differs, the cover is cached under the track key.
     */
    private fun readCover(audio: AbsAudio) {
        var songImagePath: String? = null
        try {
            // A track without a url returns before any state is written.
            songImagePath = audio.url ?: return
            val coverImageData = CoverImageData.fromString(songImagePath)
            val imageHash = coverImageData.imageHashString
            val cachedImageData = if (imageHash != null) {
                val imageKey = AudioKeyBuilder.keyForAudio(audio, "title_")!!
                val albumKey = AudioKeyBuilder.keyForAudio(audio, "album_")
                val albumImageHash = if (albumKey != null) {
                    OthersDbHolder.getOthersDb().findImageById(albumKey)?.imageHash
                } else null
                val isSameHashForAlbum = albumImageHash != null && albumImageHash == imageHash
                // An album without a stored image takes this cover; otherwise it is stored per track
                val cacheKey = if (albumKey != null && albumImageHash == null) albumKey else imageKey
                // The track key is checked even when the album key is chosen as the cache key.
                if (OthersDbHolder.getOthersDb().hasImagePath(imageKey)) CoverUtils.updateCoverCache(imageKey, false, false, null, true)
                if (!isSameHashForAlbum) {
                    val othersDb = OthersDbHolder.getOthersDb()
                    if (othersDb.hasImagePath(cacheKey)) CoverUtils.updateCoverCache(cacheKey, true, false, null, true)
                    val data = CoverUtils.createCachedImage(
                        CoverUtils.tagDir,
                        coverImageData.imageData!!,
                        imageHash,
                        CoverUtils.maxSize
                    )
                    othersDb.saveImage(
                        cacheKey,
                        data?.imageCachedPath ?: "",
                        "",
                        false,
                        imageHash,
                        data?.imageCachedPreviewPath,
                        data?.imageCachedPlaylistPath
                    )
                    data
                } else null
            } else null
            // A missing hash, a cover shared with the album or a failed cache all leave
            // cachedImageData's path null or empty and give state 0.
            source.setCoverState(
                songImagePath,
                if (cachedImageData?.imageCachedPath.isNullOrEmpty()) 0 else 1
            )
        } catch (e: Exception) {
            // On an exception the track's state is left unchanged.
            AppLogger.error("Error during read cover from tag, audioPath = $songImagePath", e)
        }
    }

    /**
     * A null cover path, or a non-empty URI whose file no longer exists, resets the track's state;
     * an empty path leaves it unchanged.
     */
    private fun readMissingCovers() {
        for (audio in source.loadTracks(true)) {
            val path = audio.url ?: continue
            val oldCoverPath = CoverUtils.getLocalCoverPath(audio.artist, audio.title, audio.album, null, 0)
            if (oldCoverPath == null || (oldCoverPath.isNotEmpty() && !File(URI.create(oldCoverPath)).exists())) {
                resetCover(path)
            }
        }
    }

    fun resetCover(path: String) {
        source.setCoverState(path, null)
    }

    /**
     * Runs the callback at once when idle, otherwise stores it for onScanFinished.
     */
    fun runAfterScan(callback: () -> Unit) {
        if (scanning) pendingCallback = callback else callback()
    }

    /**
     * startNewScan forces the pending flag on, fullScan clears every cover flag first,
     * checkTracksBeforeScan makes run call readMissingCovers first, and startOnMainThread runs the
     * scan synchronously on the caller's thread.
     */
    fun start(
        startNewScan: Boolean,
        fullScan: Boolean,
        checkTracksBeforeScan: Boolean,
        startOnMainThread: Boolean
    ) {
        if (!source.isScanAllowed()) return

        // During a scan this block waits until the cancelled scan has finished.
        cancelAndRunAfter {
            if (fullScan) source.clearCoverFlags()

            var isNeedCheck = false
            // A preference that was never written counts as a request for a new scan.
            if (startNewScan || !App.preferences.contains(source.preferenceKey)) {
                App.preferences.edit().putBoolean(source.preferenceKey, true).apply()
                isNeedCheck = true
            }

            // Otherwise a scan starts only when the preference still marks one as pending.
            if (isNeedCheck || App.preferences.getBoolean(source.preferenceKey, true)) {
                scanning = true
                finished = false
                this.checkTracksBeforeScan = checkTracksBeforeScan
                if (startOnMainThread) run() else RxUtils.subscribeWithLog(RxUtils.applySchedulers(io.reactivex.Completable.fromAction(this)))
            }
        }
    }

    fun cancelAndRunAfter(callback: () -> Unit) {
        if (scanning) {
            pendingCallback = callback
            cancel()
        } else {
            callback()
        }
    }

    /**
     * Also reports busy when the preference still marks a scan as pending, even if nothing is
     * running.
     */
    fun isBusy(): Boolean = scanning || !finished || App.preferences.getBoolean(source.preferenceKey, false)

    /**
     * onScanFinished is not called here; the stream's doFinally calls it after disposal, which
     * also runs the pending callback.
     */
    fun cancel() {
        if (scanning && !finished) {
            finished = true
            disposable?.takeIf { !it.isDisposed }?.dispose()
        }
    }

    override fun run() {
        try {
            if (checkTracksBeforeScan) readMissingCovers()

            val tracks = source.loadTracks(false)
            if (tracks.isNotEmpty()) {
                // Example: with 45 tracks, events are posted after tracks 20 and 40, and doFinally
                // posts one more because counter is 15.
                var counter = END_TRACKS_COUNT
                disposable = io.reactivex.Observable.fromIterable(tracks)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .doFinally {
                        // A cancelled scan skips the final event, since cancel has already set
                        // finished.
                        if (counter != 0 && !finished) postReloadImageEvent()
                        onScanFinished()
                    }
                    .doAfterTerminate {
                        // doAfterTerminate runs only on completion or error, not on disposal, so a
                        // cancelled scan keeps the pending flag set.
                        App.preferences.edit().putBoolean(source.preferenceKey, false).apply()
                    }
                    .subscribe { t: AbsAudio ->
                        if (!finished) {
                            readCover(t)
                            counter--
                            if (counter == 0) {
                                counter = END_TRACKS_COUNT
                                postReloadImageEvent()
                            }
                        } else disposable?.dispose()
                    }
            } else {
                // An empty track list finishes at once and clears the pending flag.
                onScanFinished()
                App.preferences.edit().putBoolean(source.preferenceKey, false).apply()
            }
        } catch (e: Exception) {
            // Only scanning is reset here; finished and the pending callback keep their values.
            scanning = false
            AppLogger.error("Error during read cover from tag of track", e)
        }
    }

    /**
     * The callback is cleared after it is invoked, so it runs only once.
     */
    private fun onScanFinished() {
        scanning = false
        finished = true
        pendingCallback?.invoke()
        pendingCallback = null
    }

    private fun postReloadImageEvent() {
        EventBus.getDefault().post(ArgsBuilder(".reload_image"))
    }

    companion object {
        /**
         * Number of tracks read between two reload events.
         */
        private const val END_TRACKS_COUNT = 20
    }
}
