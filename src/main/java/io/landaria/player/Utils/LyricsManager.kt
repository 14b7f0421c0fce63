/*
 * Reads, writes and caches lyrics for one AbsAudio. Lyrics embedded in the file come from the
 * audio tag through LyricsEncData, or from a CueManager for cue tracks. Downloaded or edited
 * lyrics live in OthersDB under identifier. loadLyrics fills loadedLyrics, which saveLyrics and
 * updateSavedLyrics compare against to skip redundant writes, so it should run before them.
 * setLyrics and applyLyrics try to write into the file first and fall back to the database when
 * that write fails or is not allowed.
 */
package io.landaria.player.Utils

import io.landaria.player.Datas.LyricsEncData
import io.landaria.player.Datas.NeoFile
import io.landaria.player.Datas.lyrics.LyricsData
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Datas.main.LocalAudio
import io.landaria.player.Datas.main.LocalAudioCue
import io.landaria.player.Helpers.CueManager
import io.landaria.player.Helpers.OthersDB
import io.landaria.player.Helpers.OthersDbHolder
import io.landaria.player.Helpers.playlistDB2
import io.landaria.player.MainActivity
import java.io.File

class LyricsManager(private val audio: AbsAudio) {

    /**
     * Built once, so every database row for this track keeps the same key even if artist or title
     * change later on the audio object.
     */
    val identifier: String by lazy {
        formatIdentifier(audio)
    }

    /**
     * Resolved once and only for LocalAudioCue; it is null for other audio or when no cue path is
     * known, so callers fall back to findCueManager on each use.
     */
    private val cueManager: CueManager? by lazy {
        if (audio is LocalAudioCue) {
            findCueManager(audio)
        } else null
    }

    /**
     * loadedLyrics holds the text last read from or written to the file or cue sheet; savedLyrics
     * holds the text last stored in or loaded from the database.
     */
    private var loadedLyrics: String? = null
    private var savedLyrics: String? = null

    // "исполнитель - название" или только название, если исполнителя нет
    private fun formatIdentifier(audio: AbsAudio): String {
        val artist = audio.artist
        val title = audio.title
        return if (!artist.isNullOrEmpty()) "$artist - $title" else title
    }

    private fun trySaveCue(cue: LocalAudioCue): Boolean {
        return saveCueLyrics(cue, cueManager, "")
    }

    /**
     * Returns false only when no CueManager can be found; the result of setLyrics itself is not
     * checked.
     */
    private fun saveCueLyrics(
            cue: LocalAudioCue,
            cueManager: CueManager?,
            lyrics: String): Boolean {
        val manager = cueManager ?: findCueManager(cue)
        if (manager != null) {
            manager.setLyrics(cue.trackNumber, lyrics)
            return true
        }
        return false
    }

    private fun findCueManager(cue: LocalAudioCue): CueManager? {
        // Both the audio url and a cue path registered in playlistDB2 for this track number are
        // required, otherwise null.
        val url = cue.url ?: return null
        val cuePath = playlistDB2.getCueFilePath(url, cue.trackNumber)
        return cuePath?.let { CueManager.create(it) }
    }

    private fun getCueLyrics(cue: LocalAudioCue): String? {
        val manager = cueManager ?: findCueManager(cue)
        return manager?.getLyrics(cue.trackNumber)
    }

    private var firstCheck = true

    /**
     * Example: if loadLyrics read "A" and "A" is passed again, nothing is written; the database
     * copies are reset and true is returned.
     */
    private fun saveLyrics(lyrics: String): Boolean {
        val canAccess = canAccessFile()
        if (!canAccess) return false
        if (lyrics == loadedLyrics) {
            if (loadedLyrics != null) resetLyrics()
            return loadedLyrics != null
        }

        val url = audio.url ?: return false
        var success = false

        // When describeContents() equals LocalAudio.version the audio is cast to LocalAudioCue and
        // the cue sheet is written instead of a tag.
        if (audio.describeContents() == LocalAudio.version)
            success = saveCueLyrics(audio as LocalAudioCue, cueManager, lyrics)
        else if (File(url).exists()) {
            // Files on an SD card are edited through a cache copy that is copied back afterwards;
            // either copy failing throws IllegalStateException.
            if (NeoFile.findSdCardRoot(url) != null) {
                val srcFile = NeoFile.newInstance(File(url))
                val tempFile = NeoFile.getCacheFile(FileUtils.getFileName(url))
                if (!NeoFile.copyToFile(srcFile, tempFile))
                    throw IllegalStateException("Failed to copy file from Sdcard")
                success = MainActivity.saveLyricsToTag(tempFile.absolutePath, lyrics)
                val copied = NeoFile.copyFromFile(tempFile, srcFile)
                tempFile.delete()
                if (!copied)
                    throw IllegalStateException("Failed to copy file to Sdcard")
            } else {
                success = MainActivity.saveLyricsToTag(url, lyrics)
            }
        }
        // After a successful write the file becomes the source, so database copies are dropped by
        // resetLyrics.
        if (success) {
            loadedLyrics = lyrics
            resetLyrics()
        }
        return success
    }

    /**
     * firstCheck doubles as the result: it stays true while the url is null or on a read-only SD
     * card, so the check repeats each call, and once it passes it never runs again.
     */
    private fun canAccessFile(): Boolean {
        if (firstCheck) {
            val url = audio.url
            firstCheck = (url == null || NeoFile.isReadOnlySdCard(url))
        }
        return !firstCheck
    }

    fun deleteLyrics() {
        saveLyricsToFile()
    }

    /**
     * The tag is emptied only when isLyricsNotFound(identifier) holds; clearCurrentLyrics runs in
     * every case, even without file access.
     */
    fun saveLyricsToFile() {
        if (canAccessFile()) {
            if (audio.describeContents() == LocalAudio.version) {
                trySaveCue(audio as LocalAudioCue)
            } else {
                val url = audio.url
                if (url != null) {
                    val file = File(url)
                    if (file.exists() && OthersDbHolder.othersDb.isLyricsNotFound(identifier)) {
                        if (NeoFile.findSdCardRoot(url) != null) {
                            val srcFile = NeoFile.newInstance(file)
                            val tempFile = NeoFile.getCacheFile(FileUtils.getFileName(url))
                            if (!NeoFile.copyToFile(srcFile, tempFile))
                                throw IllegalStateException("Failed to copy file from Sdcard")
                            MainActivity.saveLyricsToTag(tempFile.absolutePath, "")
                            val copied = NeoFile.copyFromFile(tempFile, srcFile)
                            tempFile.delete()
                            if (!copied)
                                throw IllegalStateException("Failed to copy file to Sdcard")
                        } else {
                            MainActivity.saveLyricsToTag(url, "")
                        }
                    }
                }
            }
        }
        clearCurrentLyrics()
    }

    fun clearCurrentLyrics() {
        OthersDbHolder.othersDb.deleteLyricsSecondary(identifier)
        OthersDbHolder.othersDb.deleteLyricsMain(identifier)
        savedLyrics = null
    }

    /**
     * Example: with loadedLyrics "A", passing "A" or a blank string stores nothing; passing "B"
     * updates the existing main row's text or inserts a new LyricsData, then remembers "B".
     */
    fun updateSavedLyrics(lyricsData: LyricsData?, lyrics: String?) {
        if (lyrics == null || lyrics.isBlank()) return
        if (lyrics != savedLyrics && lyrics != loadedLyrics) {
            if (OthersDbHolder.othersDb.hasLyricsMainId(identifier))
                OthersDbHolder.othersDb.setLyricsText(identifier, lyrics)
            else
                OthersDbHolder.othersDb.saveLyrics(
                        lyricsData ?: createLyricsInfo(lyrics),
                        identifier)
            savedLyrics = lyrics
        }
    }

    fun hasCachedLyrics(identifier: String): Boolean {
        return OthersDbHolder.othersDb.hasLyricsMainId(identifier)
    }

    fun hasLyricsFor(identifier: String): Boolean {
        return OthersDbHolder.othersDb.isLyricsPending(identifier)
    }

    fun loadLyricsList(activity: MainActivity, query: String): io.reactivex.Observable<List<LyricsData>> {
        return activity.geniusController.loadLyrics(query)
    }

    fun createLyricsInfo(lyrics: String = "", id: Long = 0) = LyricsData(lyrics,
            audio.artist ?: "", audio.title, id)

    fun getLyricsList(identifier: String): List<LyricsData>? {
        // Only the first matching row is used: column 2 must hold -1, and column 0 then keys the
        // stored lines; an empty line list also deletes the main entry. Any other row gives null,
        // and use closes the cursor.
        OthersDbHolder.othersDb.database.query(OthersDB.lyricsTable, null, "${OthersDB.identifierColumn} = ?", arrayOf(identifier), null, null, null).use {
            if (it.moveToFirst()) {
                val id = it.getLong(2)
                val otherId = it.getLong(0)
                if (id == -1L)
                    return OthersDbHolder.othersDb.loadLyricsLines(otherId).also {
                        if (it.isEmpty())
                            OthersDbHolder.othersDb.deleteLyricsMain(identifier)
                    }
            }
            return null
        }
    }

    fun applyLyrics(lyricsData: LyricsData?, lyrics: String?) {
        if (!lyrics.isNullOrBlank()) {
            // -2 is the same id loadLyrics gives to lyrics read from the file and that resetLyrics
            // stores; an id of -3 is left unchanged.
            if (saveLyrics(lyrics)) {
                lyricsData?.apply {
                    if (id != -3L)
                        id = -2L
                }
            } else {
                updateSavedLyrics(lyricsData, lyrics)
            }
        }
    }

    fun replaceLyricsList(lyricsList: List<LyricsData>, identifier: String) {
        OthersDbHolder.othersDb.deleteLyricsSecondary(identifier)
        OthersDbHolder.othersDb.saveSecondaryLyrics(lyricsList, identifier)
    }

    fun setLyrics(lyricsData: LyricsData? = null,
                  lyrics: String? = lyricsData?.lyrics?.trim()) {
        if (lyrics.isNullOrBlank()) return

        applyLyrics(lyricsData, lyrics)
    }

    fun getSavedLyrics() = savedLyrics

    fun isLyricsLinked() =
        OthersDbHolder.othersDb.isLyricsNotFound(identifier)

    /**
     * Marks the main entry with id -2 and drops secondary lyrics without touching the file.
     */
    fun resetLyrics() {
        savedLyrics = null
        OthersDbHolder.othersDb.deleteLyricsSecondary(identifier)
        OthersDbHolder.othersDb.saveLyricsMainId(-2, identifier)
    }

    fun loadSavedLyrics(): LyricsData? {
        val id = OthersDbHolder.othersDb.getLyricsMainId(identifier)
        // Only positive ids point at a stored lyrics row; null, -2 and other non-positive ids load
        // nothing and clear savedLyrics.
        val lyricsData = if (id != null && id > 0) OthersDbHolder.othersDb.loadLyricsLine(id) else null
        savedLyrics = lyricsData?.lyrics
        return lyricsData
    }

    fun loadLyrics(): LyricsData? {
        val lyrics = if (audio.describeContents() == LocalAudio.version) {
            getCueLyrics(audio as LocalAudioCue)
        } else {
            val url = audio.url
            if (url != null && File(url).exists()) {
                LyricsEncData.fromFile(url)?.lyrics
            } else null
        }
        loadedLyrics = lyrics
        // Blank or missing text yields null while still resetting loadedLyrics to that value.
        return if (lyrics == null || lyrics.isBlank()) null
        else createLyricsInfo(lyrics, -2)
    }

}
