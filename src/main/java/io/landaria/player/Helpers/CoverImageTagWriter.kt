/*
 * Writes cached cover images into audio file tags and records a per-track write state through a
 * pluggable source. The constructor fills coverPaths from the source's tracks, mapping each track
 * path to its local cover file or to null, which means an empty cover is written; a track whose
 * cover file or audio file is gone is reset instead. tryWriteCover, tryWriteCoverList and
 * tryWriteAllCoverIfNeed add entries and call writePendingCovers, which walks a copy of the map's
 * keys off the calling thread and removes the paths it wrote. The running and finished flags with
 * one pending callback serialize requests: a request made during a write cancels it and runs after
 * it ends.
 */
package io.landaria.player.Helpers

import android.content.ContentValues
import io.reactivex.disposables.Disposable
import io.landaria.player.Datas.NeoFile
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Datas.main.LocalAudio
import io.landaria.player.MainActivity
import io.landaria.player.Services.PlayingService
import io.landaria.player.ThemeHelper
import io.landaria.player.Utils.CoverUtils
import io.landaria.player.Utils.FileUtils
import io.landaria.player.Utils.RxUtils
import java.io.File
import java.net.URI

class CoverImageTagWriter(
    val source: CoverWriteSource<*>
) {
    /**
     * Set by writePendingCovers and cleared by onWriteFinished.
     */
    @Volatile
    private var running = false
    /**
     * True once init ends; writePendingCovers clears it and cancelWrite sets it so the loop stops
     * before its next path.
     */
    @Volatile
    private var finished = false
    private var disposable: Disposable? = null
    /**
     * Keys are track paths; a null value means an empty cover is written, otherwise it is the
     * image file path. An entry stays until its write succeeds.
     */
    private val coverPaths = mutableMapOf<String, String?>()
    private var pendingCallback: (() -> Unit)? = null

    init {
        source.getAllTracks().forEach { audio ->
            val path = audio.url ?: return@forEach
            val oldCoverPath = CoverUtils.getLocalCoverPath(audio.artist, audio.title, audio.album, null, 0)
            if (oldCoverPath == null || oldCoverPath.isEmpty()) {
                coverPaths[path] = null
            } else {
                val uri = URI.create(oldCoverPath)
                // uri.path turns the file URI into the plain file path that writeCoverToTag later
                // opens with File.
                if (File(uri).exists() && File(path).exists()) coverPaths[path] = uri.path
                else source.setCoverState(path, null)
            }
        }
        finished = true
    }

    interface CoverWriteSource<T : AbsAudio> {
        fun getAllTracks(): ArrayList<T>
        fun setCoverState(trackPath: String, value: Int?)
        /**
         * Refuses the track currently playing and any path on a read-only SD card.
         */
        fun canWriteTo(path: String): Boolean {
            val currentAudio = PlayingService.currentAudio
            return !(currentAudio?.url == path && PlayingService.isPlaying) &&
                !NeoFile.isReadOnlySdCard(path)
        }
    }

    class LocalCoverWriteSource : CoverWriteSource<LocalAudio> {
        override fun getAllTracks(): ArrayList<LocalAudio> = getPlaylistDB2().getTracksNeedingWriteCover()
        override fun setCoverState(trackPath: String, value: Int?) {
            val cv = ContentValues()
            cv.put("is_write_cover", value)
            getPlaylistDB2().db2
                .update("alltracks", cv, "_data = ?", arrayOf(trackPath))
        }
    }

    /**
     * On an SD card the tag is written to a cache copy that is then copied back; elsewhere it is
     * written in place. Returns true when canWriteTo passes and nothing throws, even if a mapped
     * cover file no longer exists and no tag was written.
     */
    private fun writeCoverToTag(path: String): Boolean {
        try {
            if (source.canWriteTo(path)) {
                val sdCard = NeoFile.findSdCardRoot(path)
                if (sdCard != null) {
                    val fileToWrite = NeoFile.newInstance(File(path))
                    val tempFile = NeoFile.getCacheFile(FileUtils.getFileName(path))
                    if (NeoFile.copyToFile(fileToWrite, tempFile)) {
                        val tempPath = tempFile.absolutePath
                        val coverPath = coverPaths[path]
                        if (coverPath == null) MainActivity.writeTagCover(tempPath, byteArrayOf())
                        else {
                            val coverFile = File(coverPath)
                            if (coverFile.exists()) MainActivity.writeTagCover(tempPath, coverFile.readBytes())
                        }
                        val res = NeoFile.copyFromFile(tempFile, fileToWrite)
                        tempFile.delete()
                        // A failed copy back is thrown, then caught and logged below, so the
                        // method returns false.
                        if (!res) throw IllegalStateException("Failed to copy file to Sdcard")
                    } else throw IllegalStateException("Failed to copy file from Sdcard")
                } else {
                    val coverPath = coverPaths[path]
                    if (coverPath == null) MainActivity.writeTagCover(path, byteArrayOf())
                    else {
                        val coverFile = File(coverPath)
                        if (coverFile.exists()) MainActivity.writeTagCover(path, coverFile.readBytes())
                    }
                }
                return true
            }
        } catch (e: Exception) {
            AppLogger.error("Error during writing cover to tag of track, trackPath = $path", e)
        }
        return false
    }

    private fun onWriteFinished() {
        running = false
        finished = true
        pendingCallback?.invoke()
        pendingCallback = null
    }

    /**
     * When the track cannot be written now, its state is set to 1 and the image stays mapped for a
     * later write.
     */
    fun tryWriteCover(trackPath: String, imagePath: String) {
        cancelAndRunAfter {
            coverPaths[trackPath] = imagePath
            if (source.canWriteTo(trackPath)) writePendingCovers()
            else source.setCoverState(trackPath, 1)
        }
    }

    fun tryWriteCoverList(trackPathList: List<String>, imagePath: String?) {
        cancelAndRunAfter {
            // A null imagePath queues an empty cover for every listed track.
            trackPathList.forEach { coverPaths[it] = imagePath }
            writePendingCovers()
        }
    }

    fun runAfterWrite(callback: () -> Unit) {
        if (running) pendingCallback = callback else callback()
    }

    /**
     * If a write is running, the callback waits until the cancelled write has finished.
     */
    fun cancelAndRunAfter(callback: () -> Unit) {
        if (running) {
            pendingCallback = callback
            cancelWrite()
        } else callback()
    }

    fun isBusy(): Boolean = running || !finished

    fun writePendingCovers() {
        if (coverPaths.isNotEmpty()) {
            running = true
            finished = false
            val tracksToWrite = mutableListOf<String>()
            // doFinally removes the written paths and calls onWriteFinished, whether the loop
            // completes, fails or breaks early.
            RxUtils.subscribeWithLog(RxUtils.applySchedulers(io.reactivex.Completable.fromAction {
                // Iterating over a copy of the keys allows entries to be changed while the loop
                // runs.
                for (path in ArrayList(coverPaths.keys)) {
                    if (finished || (!ThemeHelper.isDarkTheme() && !MainActivity.isSessionActive)) break
                    val res = writeCoverToTag(path)
                    // State 0 after a successful write, 1 otherwise; failed paths stay in the map
                    // for the next call.
                    source.setCoverState(path, if (res) 0 else 1)
                    if (res) tracksToWrite.add(path)
                }
            }).doFinally { tracksToWrite.forEach { coverPaths.remove(it) }; onWriteFinished() })
        }
    }

    fun cancelWrite() {
        if (running && !finished) {
            finished = true
            disposable?.takeIf { !it.isDisposed }?.dispose()
        }
    }

    /**
     * With nothing queued, no write starts.
     */
    fun tryWriteAllCoverIfNeed() {
        if (coverPaths.isNotEmpty()) cancelAndRunAfter { writePendingCovers() }
    }
}
